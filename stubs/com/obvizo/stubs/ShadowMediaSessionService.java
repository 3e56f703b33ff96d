/*
 * Stand-in for Android's media session service, which Robolectric lacks: it links each
 * MediaController to the MediaSession of its token in this process, so that controllers see the
 * session's metadata and their transport controls reach the session's callback. Registered for
 * every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.obvizo.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShadowMediaSessionService {

    private static final List<MediaSession> sSessions = new ArrayList<>();
    private static final Map<MediaController.Callback, MediaController> sCallbacks = new LinkedHashMap<>();

    /** The newest session that is not released and has the controller's token. */
    private static ShadowSession sessionOf(MediaController controller) {
        for (int i = sSessions.size() - 1; i >= 0; i--) {
            if (sSessions.get(i).getSessionToken().equals(controller.getSessionToken()))
                return Shadow.extract(sSessions.get(i));
        }
        return null;
    }

    @Implements(MediaSession.class)
    public static class ShadowSession {
        @RealObject private MediaSession mRealSession;
        private MediaSession.Callback mCallback;
        private MediaMetadata mMetadata;

        /**
         * This stub ignores the handler, so callbacks run at once on the calling thread, unlike
         * Android, which posts them on the given handler.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            mCallback = callback;
            if (!sSessions.contains(mRealSession))
                sSessions.add(mRealSession);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            for (Map.Entry<MediaController.Callback, MediaController> entry : new ArrayList<>(sCallbacks.entrySet())) {
                if (sessionOf(entry.getValue()) == this)
                    entry.getKey().onMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void release() {
            sSessions.remove(mRealSession);
        }

        @Resetter
        public static void reset() {
            sSessions.clear();
            sCallbacks.clear();
        }
    }

    @Implements(MediaController.class)
    public static class ShadowController {
        @RealObject private MediaController mRealController;

        @Implementation
        protected MediaMetadata getMetadata() {
            ShadowSession session = sessionOf(mRealController);
            return session == null ? null : session.mMetadata;
        }

        /**
         * This stub ignores the handler, and setMetadata calls onMetadataChanged directly; Android
         * posts such updates on the handler.
         */
        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            sCallbacks.put(callback, mRealController);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            sCallbacks.remove(callback);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @RealObject private MediaController.TransportControls mRealControls;

        private MediaSession.Callback callback() {
            ShadowSession session = sessionOf(ReflectionHelpers.getField(mRealControls, "this$0"));
            return session == null ? new MediaSession.Callback() { } : session.mCallback;
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            callback().onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void pause() {
            callback().onPause();
        }

        @Implementation
        protected void stop() {
            callback().onStop();
        }

        @Implementation
        protected void skipToNext() {
            callback().onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            callback().onSkipToPrevious();
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            callback().onCustomAction(action, args);
        }
    }
}
