/*
 * Stand-in for the Prebid SDK's resource ids (ad SDK). The theme is defined in src/main/res and
 * pinned to this id by res/values/public.xml.
 */
package org.prebid.mobile.core;

public final class R {
    public static final class style {
        public static final int FullScreenDialogTheme = 0x7f130000;
    }
}
