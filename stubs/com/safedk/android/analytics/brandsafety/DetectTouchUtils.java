/*
 * Stand-in for SafeDK's touch monitor (an analytics monitor that the app build injects). It
 * records nothing, so a touch goes on to the view unchanged.
 */
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}
