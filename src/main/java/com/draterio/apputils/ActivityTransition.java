/*
 * Static helpers that override an activity's pending transition, pairing a right-side slide with
 * the do_nothing animation.
 */
package com.draterio.apputils;

import android.app.Activity;

public class ActivityTransition {
    public static void SlideInRight_DoNothing(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
    }
    
    public static void DoNothing_SlideOutRight(Activity activity) {
        activity.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
    }
}
