/*
 * Robolectric tests for how MainActivity starts from the rule folder and for its menus, drawers
 * and exit paths. Each test writes rules with TestSupport.rules, starts the activity and checks
 * the right drawer's site list, dialogs, toasts, snackbars or the killed-process record of
 * ShadowProcess. Its helpers read the latest dialog's message, trigger left navigation items and
 * send key presses. After each press, key steps the looper and the drawer's scroll, so slides and
 * snackbars finish before anything is asserted.
 */
package com.fenlalio.moefragmentex;

import android.os.Looper;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheImageSiteInTheRightDrawer() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        RecyclerView list = activity.findViewById(R.id.drawerRightLayout_RecyclerView);
        // One rule file gives one site, and it becomes the current site.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Stand-in Gallery", MainActivity.getCurrentSite().getName());
    }

    @Test
    public void startWithAnEmptyRuleFolder() throws Exception {
        TestSupport.rules();
        MainActivity activity = TestSupport.startMain();
        RecyclerView list = activity.findViewById(R.id.drawerRightLayout_RecyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aRuleFileThatFailsIsListedWithItsStackTrace() throws Exception {
        TestSupport.rules("gallery.rule");
        // A cut-off JSON rule is written next to the valid one; the valid site still loads, and
        // the broken file alone is listed in the error dialog.
        Files.write(new File(Const.SITE_RULE_DIRECTORY, "broken.rule").toPath(), "{\"$ID\": ".getBytes());
        MainActivity activity = TestSupport.startMain();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.drawerRightLayout_RecyclerView)).getAdapter().getItemCount());
        AlertDialog errors = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, errors.getListView().getCount());
        assertEquals("broken.rule", errors.getListView().getItemAtPosition(0));
        // Clicking the file name opens a second dialog holding the stack trace, which starts with
        // the JSON exception.
        shadowOf(errors.getListView()).performItemClick(0);
        TextView trace = ShadowDialog.getLatestDialog().findViewById(R.id.dialogRuleLoadException_TextView);
        assertTrue(trace.getText().toString().startsWith("org.json.JSONException"));
    }

    @Test
    public void aNewerRuleInTheRepositoryIsAnnounced() throws Exception {
        TestSupport.rules("gallery.rule");
        File rule = new File(Const.SITE_RULE_DIRECTORY, "gallery.rule");
        String text = new String(Files.readAllBytes(rule.toPath()), StandardCharsets.UTF_8);
        // The local rule's $Version goes from 2 to 1, so the repository's copy counts as newer;
        // the text must contain exactly "$Version": 2 for this replacement to apply.
        Files.write(rule.toPath(), text.replace("\"$Version\": 2", "\"$Version\": 1").getBytes(StandardCharsets.UTF_8));
        TestSupport.startMain();
        TestSupport.until(() -> "有新的站点规则可供更新".equals(message()));
    }

    @Test
    public void aboutAndTheVersionItem() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        drawerItem(activity, R.id.menuDrawerAbout);
        String about = new String(Files.readAllBytes(Paths.get("src/main/assets/text/about.txt")), StandardCharsets.UTF_8);
        // The message is compared with the asset file from the source tree, both trimmed, so a
        // trailing newline in either one doesn't matter.
        assertEquals(about.trim(), message().trim());
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_Toolbar)).getMenu();
        assertEquals("版本：1.0 - 构建中...", menu.getItem(0).getTitle().toString());
        // Triggering the version item shows the up-to-date toast.
        menu.performIdentifierAction(R.id.menuVersion, 0);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFromTheDrawerTheSnackbarOrTwoBacks() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        // The label file is deleted first, so its existence after exit shows that exiting wrote
        // it.
        CollectionsLabelHolder.LABEL_FILE_PATH.delete();
        drawerItem(activity, R.id.menuDrawerExit);
        // ShadowProcess records killProcess instead of ending the test JVM, and it is cleared
        // after each check so the next exit is seen fresh.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(CollectionsLabelHolder.LABEL_FILE_PATH.exists());
        ShadowProcess.clearKilledProcesses();
        // back with a drawer open only closes it
        activity.getDrawerLayout().openDrawer(Gravity.START, false);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.getDrawerLayout().isDrawerVisible(Gravity.START));
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
        // With no drawer open, the first back only shows the snackbar, and the activity keeps
        // running.
        key(activity, KeyEvent.KEYCODE_BACK);
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("再按一次退出程序，或者...", snackbar.getText().toString());
        assertFalse(activity.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
        // A second back while the snackbar shows finishes the activity and kills the process.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        MainActivity second = TestSupport.startMain();
        key(second, KeyEvent.KEYCODE_BACK);
        // A new activity shows the same snackbar on one back, and its action exits in the same
        // way.
        second.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(second.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theMenuKeyTogglesTheRightDrawerUnlessLocked() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        DrawerLayout drawer = activity.getDrawerLayout();
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        key(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(drawer.isDrawerVisible(Gravity.END));
        // After the collections item is chosen, the menu key no longer opens the right drawer.
        drawerItem(activity, R.id.menuDrawerCollections);
        key(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(drawer.isDrawerVisible(Gravity.END));
    }

    private static String message() {
        // Null comes back when no dialog has been shown or the latest one has no message view.
        if (ShadowDialog.getLatestDialog() == null) return null;
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void drawerItem(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.activityMainDraweLeft_NavigationView);
        // performIdentifierAction runs the item's selection handler as a tap would, and idle then
        // runs the work it posted.
        nav.getMenu().performIdentifierAction(id, 0);
        TestSupport.idle();
    }

    /** Presses a key, then lets the drawer slide (it moves only as it is drawn) and the snackbar show. */
    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        DrawerLayout drawer = activity.getDrawerLayout();
        // 20 steps of 20 ms give 400 ms. computeScroll is called on every step because the drawer
        // advances its slide only there.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }
}
