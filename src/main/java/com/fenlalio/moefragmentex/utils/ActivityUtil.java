/*
 * Starts an activity with a scale-up transition whose starting rectangle is the whole of a given
 * view.
 */
package com.fenlalio.moefragmentex.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class ActivityUtil {

    /**
     * Starts the activity growing out of the bounds of view.
     */
    public static void startActivityToScaleUpAnimation(Context context, View view, Intent intent) {
        // The rectangle is relative to the view, at offset 0,0 with the view's current width and
        // height. A view not yet laid out therefore has size 0, and the activity grows from a
        // point.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        ContextCompat.startActivity(context, intent, options.toBundle());
    }
}
