/*
 * Builds toasts with either a given context or the application context from App, and shows them.
 * showText defaults to a short duration.
 */
package com.fenlalio.moefragmentex.utils;

import android.content.Context;
import android.widget.Toast;

import com.fenlalio.moefragmentex.app.App;

public class ToastUtil {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * Uses the application context.
     */
    public static Toast makeText(CharSequence text, int duration) {
        return makeText(App.getContext(), text, duration);
    }

    public static void showText(CharSequence text) {
        showText(text, Toast.LENGTH_SHORT);
    }

    public static void showText(CharSequence text, int duration) {
        // Toast.makeText needs a thread with a Looper, usually the main thread.
        makeText(text, duration).show();
    }
}
