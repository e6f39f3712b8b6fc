/*
 * Drives the crash path end to end under Robolectric. The default uncaught-exception handler must
 * kill the process, copy the stack trace to the clipboard and start CrashActivity. That screen
 * must then show the trace, start MainActivity on the menu key and finish on the back key.
 */
package com.fenlalio.moefragmentex.ui.activitys.crashviewer;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenlalio.moefragmentex.MainActivity;
import com.fenlalio.moefragmentex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {
    @Test
    public void anUncaughtExceptionOpensTheCrashScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The handler is called directly instead of throwing, so the test thread survives;
        // whatever handler is the default at this point is the one being tested.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("stand-in failure"));
        // ShadowProcess only records the kill, so execution goes on past it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected text begins as printStackTrace output does: the exception's toString, then
        // a newline, a tab and the first frame.
        assertTrue(clip.getText().toString().startsWith("java.lang.RuntimeException: stand-in failure\n\tat "));
        // getNextStartedActivity removes the intent it returns, so the later call after the menu
        // key sees only what that key started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), intent.getComponent().getClassName());
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
        TextView text = crash.findViewById(R.id.activityCrashMessage_TextView);
        assertTrue(text.getText().toString().contains("java.lang.RuntimeException: stand-in failure\n\tat "));
        crash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        crash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(crash.isFinishing());
        // no "exception" extra: the screen closes
        assertTrue(Robolectric.buildActivity(CrashActivity.class, new Intent(app, CrashActivity.class)).setup().get().isFinishing());
    }
}
