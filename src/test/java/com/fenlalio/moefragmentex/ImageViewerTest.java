/*
 * Robolectric tests for ImageViewerActivity opened from the gallery's third grid item, plus the
 * file names that WebImage builds for downloads. openViewer starts MainActivity, clicks grid
 * position 2, launches the recorded intent and waits for the page image; three tests share it.
 * touch builds multi-pointer MotionEvents from a static clock that grows 10 ms per event and runs
 * the looper for the same 10 ms after each one. The save test empties the download directory and
 * the collected labels first, so its file and label counts come only from its own actions.
 */
package com.fenlalio.moefragmentex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.dataholder.DownloadHolder;
import com.fenlalio.moefragmentex.type.WebImage;
import com.fenlalio.moefragmentex.ui.activitys.imageviewer.ImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import me.next.tagview.TagCloudView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Test
    public void aSingleItemLoadsIsSavedAndItsTagCollected() throws Exception {
        // The directory is created if needed and emptied, so the counts of 1 and then 2 saved
        // files below are this test's own.
        Const.IMAGE_DOWNLOAD_DIRECTORY.mkdirs();
        for (File f : Const.IMAGE_DOWNLOAD_DIRECTORY.listFiles()) f.delete();
        // Labels are cleared so the single label counted at the end comes from the tag tap.
        CollectionsLabelHolder.getInstance().getAllLabels().clear();
        ActivityController<ImageViewerActivity> controller = openViewer();
        ImageViewerActivity viewer = controller.get();
        ImageView image = viewer.findViewById(R.id.pageImageViewerLayout_PinchImageView);
        // turning the phone keeps the screen and its page
        Configuration land = new Configuration(viewer.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = 470;
        land.screenHeightDp = 320;
        // A landscape configuration of 470x320 dp is applied; the same activity and the same image
        // view must survive, which shows the viewer was not re-created.
        controller.configurationChange(land);
        assertSame(viewer, controller.get());
        assertSame(image, viewer.findViewById(R.id.pageImageViewerLayout_PinchImageView));
        // the extends page's sample (400x600), not the grid's preview (200x300), with the progress done
        assertEquals(600, image.getDrawable().getIntrinsicHeight());
        // The progress text uses two decimals, and it reads 100.00% once the sample has fully
        // loaded.
        assertEquals("100.00%", ((TextView) viewer.findViewById(R.id.pageImageViewerLayout_TextView)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.pageImageViewerLayout_ProgressBar).getVisibility());

        // long press: the shown image is saved from its bytes, the original is queued as a download
        image.performLongClick();
        choose("下载预览图");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Only plain files are counted, so folders the app may make in the download directory
        // don't change the count.
        assertEquals(1, Const.IMAGE_DOWNLOAD_DIRECTORY.listFiles(File::isFile).length);
        image.performLongClick();
        choose("下载原画");
        assertEquals("任务已添加", ShadowToast.getTextOfLatestToast());
        // The queued original counts as finished once the download holder's list is empty again.
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() { return DownloadHolder.getInstance().getDownloadList().isEmpty(); }
        });
        File[] saved = Const.IMAGE_DOWNLOAD_DIRECTORY.listFiles(File::isFile);
        assertEquals(2, saved.length);
        for (File f : saved)
            assertTrue(f.getName().startsWith("indigo flower indigo flower_") && f.getName().endsWith(".png") && f.length() > 0);

        // the info button shows the tags; a tap collects one, a second tap adds no duplicate
        viewer.findViewById(R.id.activityImageViewerInfo_ImageButton).performClick();
        TagCloudView tags = ShadowDialog.getLatestDialog().findViewById(R.id.booruTagsDialogLayout_TagCloudView);
        // In the tag cloud, child 1 is "flower", and the tapped child 0 is the tag "indigo" that
        // becomes the collected label.
        assertEquals("flower", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(0).performClick();
        tags.getChildAt(0).performClick();
        // Two taps on the same tag still leave only one label.
        assertEquals(1, CollectionsLabelHolder.getInstance().getAllLabels().size());
        assertEquals("indigo", CollectionsLabelHolder.getInstance().getLabel(0).getTag());
        assertEquals("Stand-in Gallery", CollectionsLabelHolder.getInstance().getLabel(0).getSiteName());
        assertEquals("已添加到收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aZoomedImageMovesWithADragAndThePagerStays() throws Exception {
        ImageViewerActivity viewer = openViewer().get();
        ViewPager pager = viewer.findViewById(R.id.activityImageViewer_ViewPager);
        ImageView image = viewer.findViewById(R.id.pageImageViewerLayout_PinchImageView);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // two fingers spread apart, then one finger drags 160 px to the left, fast enough to fling a page
        touch(viewer, MotionEvent.ACTION_DOWN, at, 60, 100);
        // On i=0, the second pointer goes down with index 1 packed into the action. The moves then
        // spread the pointers from (60,100) and (260,300) to (10,50) and (310,350), so the
        // distance grows and the image zooms in.
        for (int i = 0; i <= 5; i++)
            touch(viewer, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE,
                    at, 60 - 10 * i, 100 - 10 * i, 260 + 10 * i, 300 + 10 * i);
        touch(viewer, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at, 10, 50, 310, 350);
        touch(viewer, MotionEvent.ACTION_UP, at, 10, 50);
        // The horizontal offset after the zoom is the baseline the drag is measured against.
        float x = translateX(image);
        // One finger goes from x=200 down to 40 in 8 steps of 20 px, one step per 10 ms event: 160
        // px in 80 ms, which is fast enough to fling a page.
        for (int i = 0; i <= 8; i++)
            touch(viewer, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, at, 200 - 20 * i, 200);
        touch(viewer, MotionEvent.ACTION_UP, at, 40, 200);
        TestSupport.idle();
        // The zoomed image takes the whole drag, so its offset drops by exactly 160.
        assertEquals(x - 160, translateX(image), 0.01);
        // Because the image took the drag, the pager stays on item 2, the one opened from the
        // grid.
        assertEquals(2, pager.getCurrentItem());
    }

    /** The framework re-creates the viewer (process restore, another config change): the page loads again and its info works. */
    @Test
    public void aReCreatedViewerShowsItsPage() throws Exception {
        ActivityController<ImageViewerActivity> controller = openViewer();
        controller.recreate();
        // After recreate, the image view must be looked up again in the new activity, which loads
        // its page afresh.
        final ImageView image = controller.get().findViewById(R.id.pageImageViewerLayout_PinchImageView);
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() { return image.getDrawable() != null; }
        });
        assertEquals(600, image.getDrawable().getIntrinsicHeight());
        controller.get().findViewById(R.id.activityImageViewerInfo_ImageButton).performClick();
        TagCloudView tags = ShadowDialog.getLatestDialog().findViewById(R.id.booruTagsDialogLayout_TagCloudView);
        assertEquals("flower", ((TextView) tags.getChildAt(1)).getText().toString());
    }

    /** The item's detail page can't be fetched: the progress goes and the failure is shown. */
    @Test
    public void aDetailPageThatFailsSaysSo() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity main = TestSupport.startMain();
        final RecyclerView grid = main.findViewById(R.id.listImageListFragment_RecyclerView);
        TestSupport.until(() -> grid.findViewHolderForAdapterPosition(2) != null);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Field extend = WebImage.class.getDeclaredField("extends_url");
        extend.setAccessible(true);
        try (ServerSocket free = new ServerSocket(0)) {
            // The extends_url of item 2, in the list read from the intent's "info_list" extra, is
            // pointed at a closed local port before the viewer is built from that intent, so
            // fetching its detail page is refused.
            extend.set(((List<?>) intent.getSerializableExtra("info_list")).get(2), "http://127.0.0.1:" + free.getLocalPort() + "/post");
        }
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        TestSupport.until(() -> "获取图片失败".equals(ShadowToast.getTextOfLatestToast()));
        // Once the failure toast is shown, the progress bar is gone, not left spinning.
        assertEquals(View.GONE, viewer.findViewById(R.id.pageImageViewerLayout_ProgressBar).getVisibility());
    }

    /**
     * The event clock is shared by every touch call and only grows, so each event is 10 ms later
     * than the one before it.
     */
    private static long time;

    /** Sends a touch event to the activity with its pointers at x, y pairs from the view's corner at. */
    private static void touch(Activity activity, int action, int[] at, float... xy) {
        // Each x, y pair becomes one pointer with id equal to its index; an odd trailing value is
        // dropped by the integer division.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The window location of the view is added, so the given coordinates are relative to
            // the image's top-left corner.
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
        }
        time += 10;
        // Down time, meta and button states, device, edge flags, source and flags are all 0, and
        // the x and y precision is 1.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, ids.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The looper clock moves by the same 10 ms as the event time, so any timing based on it
        // sees matching gaps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static float translateX(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MTRANS_X of the image matrix is how far the drawable is shifted horizontally inside the
        // view.
        return values[Matrix.MTRANS_X];
    }

    /** Opens the gallery's first single item ("indigo flower", post 3; 1 and 2 are groups) once its image shows. */
    private static ActivityController<ImageViewerActivity> openViewer() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity main = TestSupport.startMain();
        final RecyclerView grid = main.findViewById(R.id.listImageListFragment_RecyclerView);
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() { return grid.findViewHolderForAdapterPosition(2) != null; }
        });
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        final ImageView image = controller.get().findViewById(R.id.pageImageViewerLayout_PinchImageView);
        TestSupport.until(new Callable<Boolean>() {
            public Boolean call() { return image.getDrawable() != null; }
        });
        return controller;
    }

    @Test
    public void downloadFileNames() throws Exception {
        // "/" and "../" become spaces; the label stays while title and label are under 192 together
        assertTrue(image("a/b", "../c").getDownloadFileName("http://h/x/y.png").matches("a b  c_[0-9A-F]{1,8}\\.png"));
        String hundred = new String(new char[100]).replace('\0', 'x');
        // Title and label are 100 characters each, together at or over 192, so the label is
        // dropped and the name is the title, a space, hex digits and .png.
        assertTrue(image(hundred, hundred).getDownloadFileName("http://h/y.png").matches(hundred + " [0-9A-F]{1,8}\\.png"));
        // cut at 192 characters, then the URL's suffix added
        String three = hundred + hundred + hundred;
        assertEquals(three.substring(0, 192) + ".jpg", image(three, null).getDownloadFileName("http://h/y.jpg"));
    }

    private static WebImage image(String title, String label) throws Exception {
        // Title and label are private, so they are set through reflection on a fresh WebImage; a
        // null label is allowed.
        WebImage image = new WebImage();
        for (String[] f : new String[][]{{"title", title}, {"label", label}}) {
            Field field = WebImage.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(image, f[1]);
        }
        return image;
    }

    private static void choose(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every list item equal to the given text is clicked, with its position also passed as the
        // id; if no item matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
        TestSupport.idle();
    }
}
