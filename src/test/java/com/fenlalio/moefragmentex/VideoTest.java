/*
 * End-to-end tests of the video section against the StandInServer. openVideoSection selects the
 * drawer item, and the test taps a site in the right-drawer list. click then waits through
 * TestSupport.until for a grid that background loads fill, taps a row and returns the intent the
 * activity recorded, which the test uses to build the next activity. The tests cover the toast
 * shown when there are no video rules, the split between a series and a single video, the player's
 * menu actions and load error, a recreated series and a failed connection, and loading the next
 * page at the end of the list.
 */
package com.fenlalio.moefragmentex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.drawer.networkanimesmodule.videochildlist.NetworkVideoListActivity;
import com.fenlalio.moefragmentex.type.WebVideo;
import com.fenlalio.moefragmentex.ui.activitys.videoplayer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Test
    public void videoSectionGroupAndPlayer() throws Exception {
        // With only the image rule installed, the video section shows the no-rules toast.
        TestSupport.rules("gallery.rule");
        openVideoSection(TestSupport.startMain());
        assertEquals("该版块暂无规则，请到规则管理中添加！", ShadowToast.getTextOfLatestToast());

        TestSupport.rules("gallery.rule", "video.rule");
        MainActivity main = TestSupport.startMain();
        openVideoSection(main);
        RecyclerView sites = main.findViewById(R.id.drawerRightLayout_RecyclerView);
        assertEquals("Stand-in Videos", ((TextView) sites.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.itemListSimple_TextView)).getText().toString());
        sites.findViewHolderForAdapterPosition(0).itemView.performClick();
        // the stand-in's first page: a series, then three videos
        Intent group = click(main, R.id.listVideoListFragment_RecyclerView, 0, 4);
        assertEquals(NetworkVideoListActivity.class.getName(), group.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(NetworkVideoListActivity.class, group).setup().get();
        // Taps the second of the series' three episodes, whose file path ends in "1-2.mp4".
        Intent play = click(list, R.id.listVideoChildListFragment_RecyclerView, 1, 3);
        String url = TestSupport.host() + "/video/file/1-2.mp4";
        assertEquals(url, play.getStringExtra("video_url"));

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        WebView web = player.findViewById(R.id.webviewVideoPlayer_WebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // menu key: download, details, open in browser
        menu(player, 0);
        // The download is named by the URL's hashCode plus ".mp4" under a Video folder. The wait
        // ends once the file reaches 32 bytes.
        final File file = new File(Const.IMAGE_DOWNLOAD_DIRECTORY, "Video/" + url.hashCode() + ".mp4");
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() {
                return file.length() == 32;
            }
        });
        // Menu entry 2 starts an ACTION_VIEW intent for the video URL.
        menu(player, 2);
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // a page that fails to load: the message stays a while
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", url);
        // idleFor advances the main looper's clock by one second, so work posted with a delay runs
        // too. The message shows the error code and description on its second line.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TextView error = player.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("加载失败，考虑重试\n-2: net::ERR_FAILED", error.getText().toString());
    }

    @Test
    public void withOnlyVideoRulesTheVideoSectionShowsNoImageGrid() throws Exception {
        TestSupport.rules("video.rule");
        MainActivity main = TestSupport.startMain();
        openVideoSection(main);
        RecyclerView sites = main.findViewById(R.id.drawerRightLayout_RecyclerView);
        sites.findViewHolderForAdapterPosition(0).itemView.performClick();
        // With only the video rule, row 1 is a single video and opens the player directly. No
        // image grid is ever inflated, so its view is null.
        Intent play = click(main, R.id.listVideoListFragment_RecyclerView, 1, 4);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(null, main.findViewById(R.id.listImageListFragment_RecyclerView));
    }

    @Test
    public void aSeriesShowsItsEpisodesAgainWhenRecreatedOrSaysWhyNot() throws Exception {
        TestSupport.rules("video.rule");
        MainActivity main = TestSupport.startMain();
        openVideoSection(main);
        ((RecyclerView) main.findViewById(R.id.drawerRightLayout_RecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent series = click(main, R.id.listVideoListFragment_RecyclerView, 0, 4);
        ActivityController<NetworkVideoListActivity> list = Robolectric.buildActivity(NetworkVideoListActivity.class, series).setup();
        // After recreate, the series list loads again and shows all three episode titles.
        list.recreate();
        click(list.get(), R.id.listVideoChildListFragment_RecyclerView, 0, 3);
        assertEquals(Arrays.asList("Video 1 episode 1", "Video 1 episode 2", "Video 1 episode 3"),
                GalleryTest.texts(list.get(), R.id.netImageViewerItemId_TextView));
        ShadowChoreographer.setPaused(true);
        // A copy of the series info whose group_url points at a free port, so loading the episodes
        // fails to connect.
        WebVideo down = TestSupport.groupOnAServerThatIsDown((WebVideo) series.getSerializableExtra("videogroup_info"));
        Activity failed = Robolectric.buildActivity(NetworkVideoListActivity.class, new Intent().putExtra("videogroup_info", down)).setup().get();
        TestSupport.until(() -> !GalleryTest.texts(failed, R.id.snackbar_text).isEmpty());
        assertTrue(GalleryTest.texts(failed, R.id.snackbar_text).get(0).startsWith("连接失败：java.net.ConnectException"));
        // After the failure the refresh indicator is stopped, not left spinning.
        assertFalse(((SwipeRefreshLayout) failed.findViewById(R.id.listVideoChildListFragment_SwipeRefreshLayout)).isRefreshing());
    }

    /** Landscape, so that the first page fills the screen and the end is reached by scrolling. */
    @Test
    @Config(qualifiers = "land")
    public void scrollingAboutAtTheEndLoadsTheNextPageOnce() throws Exception {
        TestSupport.rules("video.rule");
        MainActivity main = TestSupport.startMain();
        openVideoSection(main);
        ((RecyclerView) main.findViewById(R.id.drawerRightLayout_RecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
        RecyclerView grid = main.findViewById(R.id.listVideoListFragment_RecyclerView);
        // The first page holds four items. Scrolling to the end, back 10 pixels and forward 10
        // pixels must request the next page only once.
        TestSupport.until(() -> grid.getAdapter().getItemCount() == 4);
        grid.scrollBy(0, 1000);
        grid.scrollBy(0, -10);
        grid.scrollBy(0, 10);
        TestSupport.until(() -> grid.getAdapter().getItemCount() >= 8);
        Thread.sleep(1000);
        GalleryTest.settle();
        // After a one-second wait and settle, exactly 8 items show, which rules out a second
        // request for the same page.
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    private static void openVideoSection(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.activityMainDraweLeft_NavigationView);
        nav.getMenu().performIdentifierAction(R.id.menuDrawerNetworkVideo, 0);
        TestSupport.idle();
    }

    /** Waits for the grid to hold count items or more, taps the one at pos and returns the started intent. */
    private static Intent click(Activity activity, int gridId, int pos, final int count) throws Exception {
        // Runs pending main-looper work first, so that the grid view exists before it is looked
        // up.
        TestSupport.idle();
        final RecyclerView grid = activity.findViewById(gridId);
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can still be null while the list loads, and count is a minimum, not
                // an exact size.
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() >= count;
            }
        });
        grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Robolectric returns null here if the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void menu(Activity player, int item) {
        // The menu key opens an AlertDialog list, and item is the position clicked in it.
        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        TestSupport.idle();
    }
}
