/*
 * Robolectric tests of the saved tag collection. One test drives MainActivity's drawer to list
 * collected tags, then checks that they are written on exit and read back once the holder
 * singleton is dropped. The other test checks CollectionsLabelHolder's de-duplication and sort
 * order directly. freshHolder deletes the saved file and clears the singleton, so each test starts
 * empty.
 */
package com.fenlalio.moefragmentex;

import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.type.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Test
    public void collectedTagsAreListedAndSurviveARestart() throws Exception {
        // Hands TestSupport the gallery.rule file before MainActivity is started.
        TestSupport.rules("gallery.rule");
        // a first run: no saved tags, an empty list
        freshHolder();
        MainActivity main = TestSupport.startMain();
        assertEquals(0, openCollections(main).getAdapter().getItemCount());
        CollectionsLabelHolder.getInstance().addLabel(new Label("Stand-in Gallery", "sky"));
        CollectionsLabelHolder.getInstance().addLabel(new Label("Stand-in Gallery", "cat"));
        // the drawer's exit saves them; the next start reads them back
        menu(main).performIdentifierAction(R.id.menuDrawerExit, 0);
        // The exit item saves and then kills the process. Robolectric's ShadowProcess only records
        // the kill, so the test keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        dropHolder();
        RecyclerView list = openCollections(TestSupport.startMain());
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 holds "cat", the later add, so under the default mode new tags go on top.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("cat", ((TextView) row.findViewById(R.id.itemListCollectionsLabelLayoutTag_TextView)).getText().toString());
        assertEquals("Stand-in Gallery", ((TextView) row.findViewById(R.id.itemListCollectionsLabelLayoutSite_TextView)).getText().toString());
    }

    @Test
    public void aDuplicateTagIsDroppedAndTagsSortByMode() throws Exception {
        freshHolder();
        CollectionsLabelHolder holder = CollectionsLabelHolder.getInstance();
        holder.addLabel(new Label("A", "sky"));
        holder.addLabel(new Label("A", "cat"));
        holder.addLabel(new Label("B", "sky"));
        // The second "sky", from site B, is dropped and the first one kept, which is why index 1
        // still belongs to site A.
        assertArrayEquals(new String[]{"cat", "sky"}, holder.getAllStringLabels());
        assertEquals("A", holder.getLabel(1).getSiteName());
        // a new mode applies from the next add on
        holder.setSortMode(CollectionsLabelHolder.MODE_SORT_TAG_BOTTOM);
        holder.addLabel(new Label("A", "flower"));
        assertArrayEquals(new String[]{"sky", "flower", "cat"}, holder.getAllStringLabels());
    }

    private static RecyclerView openCollections(MainActivity main) {
        menu(main).performIdentifierAction(R.id.menuDrawerCollections, 0);
        TestSupport.idle();
        // The drawer action's fragment change takes effect only after queued work runs, so the
        // list is looked up after idle.
        return main.findViewById(R.id.contentCollectionsFragment_RecyclerView);
    }

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.activityMainDraweLeft_NavigationView)).getMenu();
    }

    private static void freshHolder() throws Exception {
        // delete() returning false when no file exists is ignored.
        CollectionsLabelHolder.LABEL_FILE_PATH.delete();
        dropHolder();
    }

    /** The app's process ends, so the holder is built again from the saved file. */
    private static void dropHolder() throws Exception {
        // Reflection reaches the private static labelHolder. Setting a static field takes null as
        // the target object.
        Field field = CollectionsLabelHolder.class.getDeclaredField("labelHolder");
        field.setAccessible(true);
        field.set(null, null);
    }
}
