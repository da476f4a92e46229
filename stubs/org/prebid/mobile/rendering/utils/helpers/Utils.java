/* Stand-in for the Prebid SDK's helpers (ad SDK): blank checks and immersive full-screen windows. */
package org.prebid.mobile.rendering.utils.helpers;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class Utils {
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** Draws the window edge to edge and hides the system bars until the user swipes. */
    public static void applyFullscreenImmersiveMode(Window window) {
        if (window == null) {
            return;
        }
        window.setDecorFitsSystemWindows(false);
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
