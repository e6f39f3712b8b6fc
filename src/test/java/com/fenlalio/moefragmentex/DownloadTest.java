/*
 * Robolectric tests of the download flow. DownloadHolder's binder starts downloads from
 * TestSupport.host(), and the tests watch DownloadActivity's running and finished tabs plus the
 * files under Const.IMAGE_DOWNLOAD_DIRECTORY. Each test first deletes the saved finished-list
 * file, so the finished tab starts empty. waitForDownloads polls until DownloadHolder's list is
 * empty, then runs queued main-thread work, so the UI updates queued by each finish have happened
 * before the assertions.
 */
package com.fenlalio.moefragmentex;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.dataholder.DownloadHolder;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadActivity;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadData;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadFinishFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void downloadsReachTheFinishedTabAndTheDisk() throws Exception {
        TestSupport.rules("gallery.rule");
        new File(DownloadFinishFragment.DOWNLOAD_FINISH_INFO_PATH).delete();
        MainActivity main = TestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.menuDownload);
        // The menu item starts DownloadActivity by intent. Robolectric only records it, so the
        // test takes the intent and builds the activity itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        ((ViewPager) screen.get().findViewById(R.id.activityDownload_ViewPager)).setCurrentItem(1, false);
        TestSupport.idle();
        RecyclerView running = screen.get().findViewById(R.id.pageDownloadFragment_RecyclerView);
        RecyclerView finished = screen.get().findViewById(R.id.pageDownloadFinishFragment_RecyclerView);

        // the running tab: the row's progress once every byte is in, before the finish is handled
        DownloadData red = start("e53935-800x600.png", "red");
        // Polls up to 6000 times at 10 ms, about a minute, until the total length is known and
        // every byte is counted. A total of 0 or less keeps the loop waiting.
        for (int i = 0; i < 6000 && (red.getTotalLength() <= 0 || red.getFinishedLength() < red.getTotalLength()); i++)
            Thread.sleep(10);
        // A measure and layout at the list's current size makes the RecyclerView bind its rows, so
        // the holder at position 0 exists and shows the latest progress.
        running.measure(View.MeasureSpec.makeMeasureSpec(running.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(running.getHeight(), View.MeasureSpec.EXACTLY));
        running.layout(running.getLeft(), running.getTop(), running.getRight(), running.getBottom());
        View row = running.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("red", text(row, R.id.itemListDownloadLayoutTitle_TextView));
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.itemListDownloadLayout_ProgressBar)).getProgress());
        // then it shows in the finished tab on screen, and its file is on disk
        waitForDownloads();
        // Once finished, the item has left the running adapter and joined the finished one.
        assertEquals(0, running.getAdapter().getItemCount());
        assertEquals("red", text(finished.findViewHolderForAdapterPosition(0).itemView, R.id.itemListDownloadFinishLayoutTitle_TextView));
        assertTrue(new File(Const.IMAGE_DOWNLOAD_DIRECTORY, "red.png").length() > 0);

        // a URL the server doesn't have: a toast, no file, nothing finished
        start("missing.png", "missing");
        waitForDownloads();
        // The toast text is the app's failure message followed by the file name taken from the
        // URL.
        assertEquals("下载失败：missing.png", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Const.IMAGE_DOWNLOAD_DIRECTORY, "missing.png").exists());
        // The count is still 1 because the failed download was not added to the finished list.
        assertEquals(1, finished.getAdapter().getItemCount());

        // one that ends while the screen is closed is in the finished tab when it opens again
        screen.pause().stop().destroy();
        start("1e88e5-300x200.png", "blue");
        waitForDownloads();
        screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        finished = screen.get().findViewById(R.id.pageDownloadFinishFragment_RecyclerView);
        TestSupport.idle();
        // The reopened screen lists both downloads, with the newer one last.
        assertEquals(2, finished.getAdapter().getItemCount());
        assertEquals("blue", text(finished.findViewHolderForAdapterPosition(1).itemView, R.id.itemListDownloadFinishLayoutTitle_TextView));
        assertTrue(new File(Const.IMAGE_DOWNLOAD_DIRECTORY, "blue.png").length() > 0);
        // Destroyed so the screen doesn't stay open into the next test.
        screen.pause().stop().destroy();
    }

    /** The framework re-creates the screen (process restore, another config change): both tabs work again. */
    @Test
    public void aReCreatedScreenShowsAndTakesFinishedDownloads() throws Exception {
        new File(DownloadFinishFragment.DOWNLOAD_FINISH_INFO_PATH).delete();
        start("e53935-800x600.png", "red");
        waitForDownloads();
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        // recreate() runs the destroy-and-restore path with saved state, as on a configuration
        // change.
        screen.recreate();
        TestSupport.idle();
        RecyclerView finished = screen.get().findViewById(R.id.pageDownloadFinishFragment_RecyclerView);
        assertEquals("red", text(finished.findViewHolderForAdapterPosition(0).itemView, R.id.itemListDownloadFinishLayoutTitle_TextView));
        start("1e88e5-300x200.png", "blue");
        waitForDownloads();
        // A download started after recreation must reach the new fragments, where it lands at
        // position 1 after red.
        assertEquals("blue", text(finished.findViewHolderForAdapterPosition(1).itemView, R.id.itemListDownloadFinishLayoutTitle_TextView));
        screen.pause().stop().destroy();
    }

    private static DownloadData start(String png, String name) throws Exception {
        // The saved file is the name plus .png in the download directory, and the server is asked
        // for the png under /img/.
        DownloadData data = new DownloadData(TestSupport.host() + "/img/" + png,
                new File(Const.IMAGE_DOWNLOAD_DIRECTORY, name + ".png").getPath(), name, null);
        DownloadHolder.getInstance().getBinder().start(data);
        return data;
    }

    private static void waitForDownloads() throws Exception {
        // TestSupport.until keeps calling the check until it returns true. The list is empty once
        // every started download has ended, whether it finished or failed.
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() { return DownloadHolder.getInstance().getDownloadList().isEmpty(); }
        });
        TestSupport.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
