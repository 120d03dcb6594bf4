// Part of the ad SDK stand-ins: how their full-screen ads show. With no content to play, an ad is an
// empty full-screen window over the activity that closes again on the next turn of the main looper.
package stub.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class EmptyFullScreenAd {

    private EmptyFullScreenAd() {
    }

    /**
     * Shows the ad over the given activity: onShown runs once the window shows, onClosed once it has
     * closed. A context that is no activity has no window to cover, so the ad runs through unseen.
     */
    public static void show(Context context, Runnable onShown, Runnable onClosed) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (!(context instanceof Activity)) {
                onShown.run();
                onClosed.run();
                return;
            }
            Dialog window = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            window.setContentView(new View(context));
            window.setOnDismissListener(dialog -> onClosed.run());
            window.show();
            onShown.run();
            mainHandler.post(window::dismiss);
        });
    }
}
