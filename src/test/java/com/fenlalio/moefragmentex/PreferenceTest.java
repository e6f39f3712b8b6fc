/*
 * Checks that each preference on the preference screen has a visible effect. The screen is reached
 * the way a user reaches it: the left drawer of a started MainActivity records an intent, and the
 * test builds PreferenceActivity from that intent. Each preference is tapped through click, which
 * runs the main looper so toasts, dialogs, files and rule reloads exist before the asserts run.
 * The "onCopyright" flag lives in PreferenceDataHolder and stays set between tests, so
 * resetCopyright turns it off after every test.
 */
package com.fenlalio.moefragmentex;

import android.content.Intent;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.app.debug.Logger;
import com.fenlalio.moefragmentex.dataholder.PreferenceDataHolder;
import com.fenlalio.moefragmentex.ui.activitys.preference.MainPreference;
import com.fenlalio.moefragmentex.ui.activitys.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
    private MainPreference fragment;

    /**
     * Without this reset, a later test in the same JVM would start with the Q-rated rule already
     * admitted to the rule lists.
     */
    @After
    public void resetCopyright() {
        PreferenceDataHolder.putBoolean("onCopyright", false);
    }

    @Test
    public void eachPreferenceHasItsEffect() throws Exception {
        // PreferenceDataHolder keeps the context of the first App of the JVM, Robolectric makes one per test:
        // point it at this test's App, as in a process of the app, so it reads what the preference screen writes
        Field context = PreferenceDataHolder.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, App.getContext());
        // With "onCopyright" off, only the non-Q gallery rule is listed under IMAGE, which the
        // count of 1 further down relies on.
        TestSupport.rules("gallery.rule", "gallery-q.rule");
        MainActivity main = TestSupport.startMain();
        NavigationView nav = main.findViewById(R.id.activityMainDraweLeft_NavigationView);
        // The drawer item only records a start request in Robolectric, so the next line reads that
        // intent and the activity is built from it by hand.
        nav.getMenu().performIdentifierAction(R.id.menuDrawerPreference, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        fragment = (MainPreference) activity.getFragmentManager().findFragmentById(R.id.activityPreference_FrameLayout);

        assertEquals(Const.IMAGE_DOWNLOAD_DIRECTORY.getAbsolutePath(), pref("onDownloadPath").getSummary());
        click("onEmptyImageCache");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("清除缓存 "));
        click("onOpenSource");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Jsoup"));

        // the rule rated Q loads after the fifth tap only
        for (int i = 0; i < 4; i++) click("onCopyright");
        assertEquals("欧尼酱喏Hentai！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, RuleHolder.getInstance().getSiteList("IMAGE").size());
        click("onCopyright");
        assertEquals(2, RuleHolder.getInstance().getSiteList("IMAGE").size());

        File nomedia = new File(Const.IMAGE_DOWNLOAD_DIRECTORY, ".nomedia");
        // Two rounds, so that each switch is checked once turned on and once turned back off.
        // click returns the new checked state, which must match whether the .nomedia file exists.
        for (int i = 0; i < 2; i++) {
            assertEquals(click("isNomedia"), nomedia.exists());
            // The log is cleared first so that only the Logger.e call just below counts. It must
            // show up exactly when the logger switch is on.
            ShadowLog.clear();
            boolean logger = click("isOpenLogger");
            Logger.e("PreferenceTest", "switch");
            assertEquals(logger, !ShadowLog.getLogsForTag("PreferenceTest").isEmpty());
        }
        // the site list's titles: the app's own font while the switch is off, as at the start
        assertNotSame(Typeface.DEFAULT, titleFont());
        // Each titleFont call builds a new MainActivity, so the title font reflects the switch as
        // it stands after this tap.
        click("useSystemFont");
        assertSame(Typeface.DEFAULT, titleFont());
        click("useSystemFont");
        assertNotSame(Typeface.DEFAULT, titleFont());

        click("onDonation");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("https://donate.example/pay", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the site list of a new main activity through GalleryTest.openSites and reads the
     * typeface of the first row's title.
     */
    private static Typeface titleFont() {
        RecyclerView sites = GalleryTest.openSites(TestSupport.startMain());
        return ((TextView) sites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemListSimple_TextView)).getTypeface();
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** Taps the preference; returns whether a switch is now on. */
    private boolean click(String key) {
        Preference pref = pref(key);
        pref.performClick(fragment.getPreferenceScreen());
        // Runs the work the click posted to the main looper, so that the toast, dialog or rule
        // reload it causes exists when click returns.
        TestSupport.idle();
        // A preference that is not a SwitchPreference always gives false, so the return value only
        // matters for switches.
        return pref instanceof SwitchPreference && ((SwitchPreference) pref).isChecked();
    }
}
