/*
 * Robolectric tests that check the gallery of the first site, its search, site management from the
 * right drawer, and the list of a group's images. Each test writes rule files into
 * Const.SITE_RULE_DIRECTORY, through TestSupport.rules or the local rule helper, and then starts
 * MainActivity. It polls with TestSupport.until until the grid, a snackbar, a dialog or a toast
 * reaches the expected state, and only then asserts. Tests that must see a snackbar before it
 * times out pause the Choreographer first, so frames advance only when settle moves the main
 * looper's clock. The texts helper settles before it reads, so each read sees the UI after queued
 * work has run.
 */
package com.fenlalio.moefragmentex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagechildlist.NetworkImageListActivity;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.type.Label;
import com.fenlalio.moefragmentex.type.WebImage;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 4: the gallery of the first site, its search, and a group's own list. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Test
    public void galleryRetriesOfflineThenPagesOnScrollAndRefresh() throws Exception {
        // The connectivity service is changed below, so the online NetworkInfo is kept first to be
        // put back later.
        TestSupport.rules("gallery.rule");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection when it starts, so the first load
        // stops with the offline snackbar.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = TestSupport.startMain();
        assertEquals(Arrays.asList("请检查网络链接是否存在"), texts(activity, R.id.snackbar_text));
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, the snackbar's action retries the load; the first page holds 6
        // items.
        views(activity.getWindow().getDecorView(), R.id.snackbar_action).get(0).performClick();
        RecyclerView grid = activity.findViewById(R.id.listImageListFragment_RecyclerView);
        TestSupport.until(() -> grid.getAdapter().getItemCount() == 6);
        settle();
        assertEquals(Arrays.asList("red sky", "purple cat"), titles(grid).subList(0, 2));
        // Scrolling 10000 px runs far past the last row, which loads the next page; 6 more items
        // give 12, and the last one is "lime flower".
        grid.scrollBy(0, 10000);
        TestSupport.until(() -> grid.getAdapter().getItemCount() == 12);
        assertEquals("lime flower", titles(grid).get(11));
        // SwipeRefreshLayout keeps its listener in a private field, so onRefresh is called through
        // reflection instead of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.listImageListFragment_SwipeRefreshLayout))).onRefresh();
        TestSupport.until(() -> texts(activity, R.id.snackbar_text).contains("已没有更多数据咯"));
        // The refresh ends with the snackbar checked above, and the grid still has its 12 items.
        assertEquals(12, grid.getAdapter().getItemCount());
    }

    @Test
    public void aPageThatFailsShowsItsErrorInDetail() throws Exception {
        // Frames run only as settle() moves the clock: else the toolbar's 24 s animation runs at
        // once and times the snackbar out before it is seen.
        ShadowChoreographer.setPaused(true);
        TestSupport.rules();
        // The list path in the gallery rule is changed to one the server does not serve, so the
        // first page fails with an HTTP status error from jsoup.
        rule("gallery.rule", "gallery.rule", "/site/list", "/site/none");
        MainActivity activity = TestSupport.startMain();
        TestSupport.until(() -> !texts(activity, R.id.snackbar_text).isEmpty());
        assertTrue(texts(activity, R.id.snackbar_text).get(0).startsWith("连接失败：org.jsoup.HttpStatusException"));
        // The snackbar's action opens a dialog whose message holds the failed request, with page=1
        // added to the changed path.
        views(activity.getWindow().getDecorView(), R.id.snackbar_action).get(0).performClick();
        TextView detail = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(detail.getText().toString().contains("/site/none?page=1"));
    }

    @Test
    public void aSiteThatIsDownShowsTheConnectionError() throws Exception {
        int port;
        // The socket is closed as soon as its free port is read, so nothing listens there and a
        // connection to it is refused.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        ShadowChoreographer.setPaused(true);
        TestSupport.rules();
        // The list URL is pointed from the test host to that closed local port; the rule keeps the
        // gallery's other fields.
        rule("down.rule", "gallery.rule", TestSupport.host() + "/site/list", "http://127.0.0.1:" + port + "/site/list");
        MainActivity activity = TestSupport.startMain();
        TestSupport.until(() -> !texts(activity, R.id.snackbar_text).isEmpty());
        assertTrue(texts(activity, R.id.snackbar_text).get(0).startsWith("连接失败：java.net.ConnectException"));
    }

    @Test
    public void aSitesLongPressOpensItsSourceOrDeletesIt() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        RecyclerView sites = openSites(activity);
        // A long press on the first site opens an info dialog that starts with the site's name and
        // description.
        sites.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().startsWith("站点名: Stand-in Gallery\n描述: Sample"));
        // The neutral button starts an ACTION_VIEW intent for the site's root, host plus "/";
        // Robolectric only records the intent.
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        Intent source = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, source.getAction());
        assertEquals(TestSupport.host() + "/", source.getDataString());
        sites.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(0, sites.getAdapter().getItemCount());
        assertFalse(new File(Const.SITE_RULE_DIRECTORY, "gallery.rule").exists());
    }

    @Test
    public void searchLoadsATagsItemsAndASiteWithoutSearchSaysSo() throws Exception {
        TestSupport.rules("gallery.rule");
        // A second site is written from gallery-q.rule with one string swapped; it is the one that
        // later answers a search with the toast.
        rule("nosearch.rule", "gallery-q.rule", "\"Q\"", "\"S\"");
        // A collected label for this site and tag is what puts "flower" among the search
        // suggestions.
        CollectionsLabelHolder.getInstance().addLabel(new Label("Stand-in Gallery", "flower"));
        MainActivity activity = TestSupport.startMain();
        activity.findViewById(R.id.menuSearch).performClick();
        MaterialSearchView search = activity.findViewById(R.id.contentNetworkGalleryFragment_MaterialSearchView);
        assertTrue(search.isSearchOpen());
        // The suggestion list and the query field are reached by child position inside
        // MaterialSearchView, so a change to its layout breaks these casts.
        ListView suggestions = (ListView) ((ViewGroup) search.getChildAt(0)).getChildAt(1);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) tags.add(suggestions.getItemAtPosition(i));
        // The click uses the suggestion's index in adapter order; the list of views stays null
        // because the test only needs the position.
        suggestions.performItemClick(null, tags.indexOf("flower"), 0);
        TestSupport.idle();
        RecyclerView grid = activity.findViewById(R.id.listImageListFragment_RecyclerView);
        TestSupport.until(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("indigo flower", "green flower", "brown flower", "lime flower"), titles(grid));
        // Choosing the second site from the drawer keeps the open search and its query text.
        openSites(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.idle();
        EditText query = (EditText) ((ViewGroup) ((ViewGroup) search.getChildAt(0)).getChildAt(0)).getChildAt(1);
        assertEquals("flower", query.getText().toString());
        // Sending the search action on a site whose search is unusable shows a toast, not a load.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("该站点不支持搜索或搜索规则缺失", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupOpensItsOwnListKeptWhenRecreatedAndASingleImageListsItself() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        RecyclerView grid = activity.findViewById(R.id.listImageListFragment_RecyclerView);
        TestSupport.until(() -> grid.getAdapter().getItemCount() == 6);
        settle();
        // Item 0 is a group, so a click starts NetworkImageListActivity; the recorded intent is
        // launched by hand with buildActivity.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<NetworkImageListActivity> group = Robolectric.buildActivity(NetworkImageListActivity.class, intent).setup();
        RecyclerView children = group.get().findViewById(R.id.listImageChildListFragment_RecyclerView);
        // The list's adapter is set only once the group's page has loaded, so the test waits for
        // it before reading the item texts.
        TestSupport.until(() -> children.getAdapter() != null);
        assertEquals(Arrays.asList("red sky 1", "red sky 2", "red sky 3"), texts(group.get(), R.id.netImageViewerItemId_TextView));
        // re-created by the framework (process restore, another config change): the list loads again
        group.recreate();
        TestSupport.until(() -> texts(group.get(), R.id.netImageViewerItemId_TextView).size() == 3);
        assertEquals(Arrays.asList("red sky 1", "red sky 2", "red sky 3"), texts(group.get(), R.id.netImageViewerItemId_TextView));
        // Item 2 is a single image; passed as the "WebImage" extra, it lists only itself.
        WebImage single = (WebImage) ((BaseAdapter<?>) grid.getAdapter()).getList().get(2);
        Activity one = Robolectric.buildActivity(NetworkImageListActivity.class, new Intent().putExtra("WebImage", single)).setup().get();
        assertEquals(Arrays.asList("indigo flower"), texts(one, R.id.netImageViewerItemId_TextView));
        // With no extras, the activity finishes straight away and shows the no-data toast.
        Activity empty = Robolectric.buildActivity(NetworkImageListActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("无可加载数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupThatCannotLoadSaysSo() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        RecyclerView grid = activity.findViewById(R.id.listImageListFragment_RecyclerView);
        TestSupport.until(() -> grid.getAdapter().getItemCount() == 6);
        // as in aPageThatFailsShowsItsErrorInDetail: frames run only as settle() moves the clock
        ShadowChoreographer.setPaused(true);
        // The Choreographer is paused only after the grid has loaded, so the main page still
        // animates normally while the group's failing snackbar stays visible.
        WebImage down = TestSupport.groupOnAServerThatIsDown((WebImage) ((BaseAdapter<?>) grid.getAdapter()).getList().get(0));
        Activity group = Robolectric.buildActivity(NetworkImageListActivity.class, new Intent().putExtra("WebImage", down)).setup().get();
        TestSupport.until(() -> !texts(group, R.id.snackbar_text).isEmpty());
        assertTrue(texts(group, R.id.snackbar_text).get(0).startsWith("连接失败：java.net.ConnectException"));
        // After the failure, the refresh indicator must be off, not left spinning.
        assertFalse(((SwipeRefreshLayout) group.findViewById(R.id.listImageChildListFragment_SwipeRefreshLayout)).isRefreshing());
    }

    /** Writes a sample rule under another name, with one change. */
    static void rule(String name, String from, String find, String replace) throws Exception {
        // The sample rule is read from stubs/standin/rules, {{host}} is filled with
        // TestSupport.host(), and then every occurrence of find is replaced. Because the host is
        // filled in first, find may contain the host, as in the down.rule test.
        String text = new String(Files.readAllBytes(new File("stubs/standin/rules", from).toPath()), StandardCharsets.UTF_8);
        Files.write(new File(Const.SITE_RULE_DIRECTORY, name).toPath(),
                text.replace("{{host}}", TestSupport.host()).replace(find, replace).getBytes(StandardCharsets.UTF_8));
    }

    static RecyclerView openSites(MainActivity activity) {
        // The right drawer opens without animation, and settle lets its list lay out before
        // holders are looked up by position.
        activity.getDrawerLayout().openDrawer(GravityCompat.END, false);
        settle();
        return activity.findViewById(R.id.drawerRightLayout_RecyclerView);
    }

    static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is cast to WebImage, so the helper only suits grids that hold web
        // images.
        for (Object image : ((BaseAdapter<?>) grid.getAdapter()).getList()) titles.add(((WebImage) image).getTitle());
        return titles;
    }

    /** Runs the main looper one second on, so that snackbars and layouts settle. */
    static void settle() {
        // idleFor runs every task due within the next second, moving the clock; with the
        // Choreographer paused, this is the only way frames advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static List<View> views(View v, int id) {
        List<View> found = new ArrayList<>();
        // A view is kept only if isShown, which needs it and every ancestor to be visible, so
        // snackbars that are gone or hidden are skipped.
        if (v.getId() == id && v.isShown()) found.add(v);
        // The tree is walked depth first from the decor view, so views outside the content area,
        // such as snackbars, are found in layout order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), id));
        return found;
    }

    /** The texts of the shown views with the id, once the main looper has settled. */
    static List<String> texts(Activity a, int id) {
        settle();
        List<String> texts = new ArrayList<>();
        // Every matching view is cast to TextView, so ids of views that show no text must not be
        // passed.
        for (View v : views(a.getWindow().getDecorView(), id)) texts.add(((TextView) v).getText().toString());
        return texts;
    }
}
