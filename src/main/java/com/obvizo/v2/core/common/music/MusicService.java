/*
 * Keeps a queue of track metadata and a playback state in a MediaSessionCompat, and hands the
 * current track to a MusicNotificationManager; no audio is played. Controllers and notification
 * buttons reach MediaSessionCallback, which calls play or setState. The position is not ticked. It
 * is stored with the elapsed-realtime moment it was set, and getCurrentPosition extrapolates from
 * that while playing.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.obvizo.jbmusic.R;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media session with its queue, metadata and playback state; no audio is decoded. The
 * app's screens and the notification's buttons drive it through the session's callback.
 */
public class MusicService extends Service {

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;

    private List<MediaMetadataCompat> mQueue = new ArrayList<>();
    private int mCurrentIndex;
    private int mState = PlaybackStateCompat.STATE_NONE;
    // Position in ms into the current track at mPositionUpdateTime (elapsed realtime)
    private long mPosition, mPositionUpdateTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; IMPORTANCE_LOW makes this one silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "media_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // mSession must exist before getSessionToken is called, since that method dereferences it.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCallback());
        mSession.setActive(true);
        // A RemoteException from the manager aborts onCreate as an unchecked exception.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MusicNotificationManager", e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * While playing, e.g. 0 ms stored at elapsed 5000 gives 90000 at elapsed 95000. Other states
     * freeze the stored value, so a pause keeps its position however long it lasts.
     */
    private long getCurrentPosition() {
        if (mState != PlaybackStateCompat.STATE_PLAYING)
            return mPosition;
        return mPosition + SystemClock.elapsedRealtime() - mPositionUpdateTime;
    }

    private void setState(int state, long position) {
        mState = state;
        mPosition = position;
        mPositionUpdateTime = SystemClock.elapsedRealtime();
        // Skip actions appear only where a neighbour exists: index 0 of two tracks gets next only,
        // index 1 gets previous only, and a single track gets neither.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mCurrentIndex > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mCurrentIndex < mQueue.size() - 1)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // The update time here is the one getCurrentPosition uses, and speed is 1 only when
        // playing, so controllers extrapolate the position exactly as the service does.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f,
                        mPositionUpdateTime)
                .build());
    }

    private void play(int index, long position) {
        // Set first because setState reads it to choose the skip actions.
        mCurrentIndex = index;
        final MediaMetadataCompat track = mQueue.get(index);
        mSession.setMetadata(track);
        setState(PlaybackStateCompat.STATE_PLAYING, position);
        mNotificationManager.startNotification(track.getString("__SECTION_ID__"),
                track.getString("__PLAYLIST_ID__"));

        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, (url, bitmap) -> {
                // Runs on the main thread after the art is cached. The unchanged track is sent
                // again so metadata listeners run again, unless another track became current
                // meanwhile (compared by identity).
                if (mQueue.get(mCurrentIndex) == track)
                    mSession.setMetadata(track);
            });
        }
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // mediaId is not read. A "__QUEUE__" list restarts at its first track at 0 ms, while
            // no list resumes the current track from its frozen position.
            ArrayList<MediaMetadataCompat> queue =
                    extras == null ? null : extras.getParcelableArrayList("__QUEUE__");
            if (queue != null) {
                mQueue = queue;
                play(0, 0);
            } else {
                play(mCurrentIndex, getCurrentPosition());
            }
        }

        @Override
        public void onPause() {
            setState(PlaybackStateCompat.STATE_PAUSED, getCurrentPosition());
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED, getCurrentPosition());
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // The only place STATE_NONE is set; the queue and index stay as they were.
            if ("ACTION_RESET".equals(action))
                setState(PlaybackStateCompat.STATE_NONE, 0);
        }

        @Override
        public void onSkipToNext() {
            // Ignored at the end rather than wrapping; the neighbour always starts at 0 ms.
            if (mCurrentIndex < mQueue.size() - 1)
                play(mCurrentIndex + 1, 0);
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0)
                play(mCurrentIndex - 1, 0);
        }
    }
}
