/*
 * Event classes posted on the shared event bus. Two carry a flag for full-screen and
 * portrait-player state. Two are empty and signal a payment outcome by their type alone, so
 * subscribers tell them apart by class.
 */
package com.app.util;

public class Events {

    public static class FullScreen {
        private boolean isFullScreen;

        public boolean isFullScreen() {
            return isFullScreen;
        }

        public void setFullScreen(boolean fullScreen) {
            isFullScreen = fullScreen;
        }
    }

    public static class PortraitPlayerMode {
        private boolean isEnabled;

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }
    }

    public static class CoinGateSuccess {
    }

    public static class CoinGateFailed {
    }
}
