/*
 * Walks through the app as a new user would and writes two screenshots rather than asserting. The
 * launch intent comes from the package manager, and each activity is started from the intent the
 * previous one recorded. The first activity is the main one, then the rule manager opened from the
 * left drawer, where every add button is clicked, then the main activity again, where the first
 * site of the right drawer is opened. Waits use TestSupport.until, because rules and images arrive
 * from background threads. Native graphics mode is what lets draw fill the Bitmap with real
 * pixels.
 */
package com.fenlalio.moefragmentex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as Android does (App from the manifest, then the
 * launcher activity), pointed at the stand-in in stubs/standin. As a new user would, it adds the
 * sample rules in the rule manager and opens the first site's gallery, saving the screens as
 * target/rule-manager.png and target/screen.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // host() starts the server on its first call, so the address printed is the one the
        // installed rules will use.
        System.out.println("Stand-in at " + TestSupport.host());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = start(launch);
        TestSupport.idle();
        NavigationView nav = main.get().findViewById(R.id.activityMainDraweLeft_NavigationView);
        nav.getMenu().performIdentifierAction(R.id.menuDrawerRuleManager, 0);
        // The main activity is paused and stopped while the manager runs, then restarted further
        // down as on coming back to it.
        main.pause().stop();
        final Activity manager = start(shadowOf(main.get()).getNextStartedActivity()).get();
        // The pager's adapter is set once the rule listing has been fetched.
        TestSupport.until(() -> ((ViewPager) manager.findViewById(R.id.activityRuleManager_ViewPager)).getAdapter() != null);
        TestSupport.idle();
        // Clicks every button reading the add label in the laid-out view tree, which adds each
        // listed sample rule.
        clickAll(manager.getWindow().getDecorView(), "添加");
        save(manager, "target/rule-manager.png");
        manager.finish();
        main.restart().start().resume();
        TestSupport.idle();
        DrawerLayout drawer = main.get().findViewById(R.id.activityMain_DrawerLayout);
        // false opens the drawer without animation, so the list is laid out at once.
        drawer.openDrawer(Gravity.END, false);
        final RecyclerView sites = main.get().findViewById(R.id.drawerRightLayout_RecyclerView);
        // Waits until the first site row is bound before tapping it.
        TestSupport.until(() -> sites.findViewHolderForAdapterPosition(0) != null);
        sites.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.until(() -> {
            RecyclerView grid = main.get().findViewById(R.id.listImageListFragment_RecyclerView);
            return grid != null && grid.getAdapter().getItemCount() > 0;
        });
        drawer.closeDrawer(Gravity.END, false);
        // A wall-clock pause before the last idle gives background loads time to post their
        // results before the screenshot.
        Thread.sleep(1000);
        TestSupport.idle();
        save(main.get(), "target/screen.png");
    }

    /** Starts the activity that the intent names, as Android does. */
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The class named in the intent's component is loaded and checked with asSubclass, which
        // throws if it is not an Activity. It is then set up with that same intent.
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Depth-first over the tree, clicking every Button whose text matches exactly and looking
     * inside every ViewGroup.
     */
    private static void clickAll(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickAll(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        View v = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if the width or
        // height is zero.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen saved to " + new File(path).getAbsolutePath());
    }
}
