/*
 * Stand-in for Audience Network's AudienceNetworkAds (ad service). initialize() reports success
 * to the init listener on the main looper; from then on isInitialized is true.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    private static volatile boolean initialized = false;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener initListener = listener;
            // Always reports success without doing any work, while the real SDK can report a
            // failed initialization.
            new Handler(Looper.getMainLooper()).post(() -> {
                initialized = true;
                if (initListener != null) {
                    initListener.onInitialized(new InitResult() {
                        @Override
                        public boolean isSuccess() {
                            return true;
                        }

                        @Override
                        public String getMessage() {
                            return "Initialized";
                        }
                    });
                }
            });
        }
    }
}
