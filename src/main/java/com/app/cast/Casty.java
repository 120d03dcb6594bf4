/*
 * Wraps the cast framework for one activity. create tries to get the shared CastContext and falls
 * back to null. The constructor then ties a session listener to the activity's lifecycle: it is
 * added on each resume and removed on each pause. Session starts and resumes store the session and
 * call the connect listener, while ends and failures clear it and call the disconnect listener.
 * CastyPlayer loads media only through the stored session.
 */
package com.app.cast;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

/**
 * One screen's link to the cast framework: follows the cast session while the screen is resumed,
 * reports connects and disconnects, and loads media on the connected device. Where the cast
 * framework is unavailable (no Google Play services) it stays disconnected.
 */
public class Casty {

    public interface OnConnectChangeListener {
        void onConnected();

        void onDisconnected();
    }

    private final Activity activity;
    private final CastContext castContext;
    /**
     * The session that media is loaded into; null while disconnected or before any connected
     * session has been seen.
     */
    private CastSession castSession;
    private OnConnectChangeListener onConnectChangeListener;
    private final CastyPlayer castyPlayer = new CastyPlayer();

    /**
     * Only finished transitions change state. Started and resumed connect; ended and both failure
     * callbacks disconnect; the in-between callbacks do nothing.
     */
    private final SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            onConnected(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            onConnected(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            onDisconnected();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            onDisconnected();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            onDisconnected();
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    private Casty(Activity activity, CastContext castContext) {
        this.activity = activity;
        this.castContext = castContext;
        // Without a CastContext or a lifecycle-aware activity, no observer is added, so
        // castSession stays null and isConnected stays false.
        if (castContext != null && activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_RESUME) {
                    castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
                    // A session that is already connected at resume is taken over without calling
                    // the connect listener.
                    CastSession currentSession = castContext.getSessionManager().getCurrentCastSession();
                    if (currentSession != null && currentSession.isConnected()) {
                        castSession = currentSession;
                    }
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    // While paused, no session events arrive. The next resume reads the current
                    // session again, and isConnected still rechecks the stored session.
                    castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
                }
            });
        }
    }

    /**
     * Any RuntimeException from getSharedInstance is caught, and the instance is built with a null
     * CastContext.
     */
    public static Casty create(Activity activity) {
        CastContext castContext;
        try {
            castContext = CastContext.getSharedInstance(activity);
        } catch (RuntimeException e) {
            castContext = null;
        }
        return new Casty(activity, castContext);
    }

    /**
     * Adds the framework's mini controller at the bottom of the screen; it shows itself only while
     * media plays on a cast device.
     */
    public Casty withMiniController() {
        // Returns this unchanged when casting is unavailable or the activity cannot host
        // fragments, so the call can still be chained.
        if (castContext == null || !(activity instanceof FragmentActivity)) {
            return this;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return this;
        }
        FrameLayout container = new FrameLayout(activity);
        // A generated id lets the fragment transaction find this new container.
        container.setId(View.generateViewId());
        // Added at the bottom of the screen's content view, over whatever is already there. The
        // transaction uses commitAllowingStateLoss, so it does not throw if the activity's state
        // was already saved.
        content.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .replace(container.getId(), new MiniControllerFragment())
                .commitAllowingStateLoss();
        return this;
    }

    public void setOnConnectChangeListener(OnConnectChangeListener onConnectChangeListener) {
        this.onConnectChangeListener = onConnectChangeListener;
    }

    public boolean isConnected() {
        // Checks that the stored session is still connected, not just that one was stored.
        return castSession != null && castSession.isConnected();
    }

    public CastyPlayer getPlayer() {
        return castyPlayer;
    }

    private void onConnected(CastSession session) {
        castSession = session;
        if (onConnectChangeListener != null) {
            onConnectChangeListener.onConnected();
        }
    }

    private void onDisconnected() {
        castSession = null;
        if (onConnectChangeListener != null) {
            onConnectChangeListener.onDisconnected();
        }
    }

    /**
     * An inner class, not static, so it reads the enclosing Casty's current session on each call.
     */
    public class CastyPlayer {

        /**
         * Loads the media on the connected device and starts it; without a connection nothing
         * happens.
         */
        public void loadMediaAndPlay(MediaData mediaData) {
            if (!isConnected()) {
                return;
            }
            // castSession is non-null here because isConnected just checked it.
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                return;
            }
            // Autoplay starts playback as soon as the receiver has loaded the media.
            remoteMediaClient.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaData.createMediaInfo())
                    .setAutoplay(true)
                    .build());
        }
    }
}
