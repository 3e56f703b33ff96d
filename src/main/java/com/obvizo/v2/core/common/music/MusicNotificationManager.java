/*
 * Builds and keeps up to date the media-playback notification for the music service, and turns
 * taps on its buttons into transport-control calls on the service's media session. The constructor
 * connects a MediaControllerCompat to the session token and prepares one broadcast PendingIntent
 * per button action. startNotification reads the current metadata and playback state, builds the
 * notification and makes the service foreground with it, registering this object both as a
 * receiver for the button broadcasts and as a controller callback. The callback rebuilds the
 * notification on each metadata or state change and reconnects the controller when the session is
 * destroyed. mNotificationDisplayed is the shared flag that decides whether the callback is
 * registered and whether foreground is kept.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.jbmusic.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * One id is used for startForeground, notify and cancel, so each rebuilt notification replaces
     * the previous one.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * The five broadcast PendingIntents share this request code; they stay separate because their
     * Intent actions differ.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 100;

    /**
     * These actions must match both the IntentFilter built in startNotification and the cases
     * handled in onReceive.
     */
    private static final String ACTION_PAUSE = "com.obvizo.jbmusic.pause";
    private static final String ACTION_PLAY = "com.obvizo.jbmusic.play";
    private static final String ACTION_STOP = "com.obvizo.jbmusic.stop";
    private static final String ACTION_PREVIOUS = "com.obvizo.jbmusic.prev";
    private static final String ACTION_NEXT = "com.obvizo.jbmusic.next";

    private final MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Latest state and metadata from the controller, read by createNotification; onReceive also
     * reads mMetadata for Play.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Set by createNotification from metadata keys: mSectionId picks the stop behaviour in
     * onReceive, and mIsLiveStream swaps Pause for Stop and turns off the chronometer.
     */
    private String mSectionId, mPlaylistId;
    private boolean mIsLiveStream;

    /**
     * True from a successful startNotification until stopNotification (or setStarted); gates
     * callback registration in updateSessionToken and the early return in
     * setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // The service must already hold a session token here, or mController stays null and
        // startNotification cannot read from it.
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent left from an earlier instance
        // before creating this one.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_PREVIOUS).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notification this app still has posted before tracking starts.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // A per-section setting can disable the player notification; then nothing is registered
        // and the service is not made foreground.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // createNotification also sets mSectionId, mPlaylistId and mIsLiveStream from the
        // metadata. The check below compares against the playlist id just read from the metadata.
        Notification notification = createNotification();

        // playlistId must not be null. Registration runs on first display or when the caller's
        // playlist id differs from the one createNotification just read from the metadata.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Both stop and pause are registered: addPlayPauseAction gives a live stream
                // mStopIntent and anything else mPauseIntent, and the section can change while shown.
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREVIOUS);
                mMusicService.registerReceiver(this, filter);
            }
        }

        // Even if the notification exists, call startForeground() again
        if(notification != null) {
            mNotificationDisplayed = true;
            // Runs on every call with a built notification, so the service stays foreground with
            // the newest content.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // The flag is cleared first, so callbacks still arriving see the notification as not
        // displayed.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);

            mMusicService.stopForegroundForMusicService(true);
            try {
                // Cancelling by id removes the notification even if an earlier STOPPED state had
                // already left it posted outside foreground.
                mNotificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the cancel above has already run by then.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Only sets the flag; it registers and unregisters nothing, but changes how updateSessionToken
     * and setNotificationPlaybackState behave.
     */
    public void setStarted(boolean started){
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // mTransportControls must exist, so a session token must have been obtained; actions not
        // listed are ignored.
        String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;

            case ACTION_PLAY:
                // Play asks for the media id of the cached metadata, so mMetadata must be set,
                // which it is once a notification has been built.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;

            case ACTION_STOP:
                // A per-section setting decides whether Stop sends the custom action ACTION_RESET
                // instead of a plain stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;

            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;

            case ACTION_PREVIOUS:
                mTransportControls.skipToPrevious();
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Acts only when the token goes from null to non-null or from one token to a different or
        // null one; equal tokens or null to null change nothing. When the new token is null, the
        // old callback is unregistered but mController and mTransportControls keep the old
        // controller.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is moved to the new controller only while the notification is
                // shown.
                if(mNotificationDisplayed)
                    mController.registerCallback(mCb);
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The deep link from createInternalLink becomes the intent data, so the activity can tell
        // which section and item to open.
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, NOTIFICATION_REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        String id = description.getMediaId();
        String idItem = mMetadata.getString("__UNFORMATTED_ID__");

        // Both ids must be non-empty: media id "12" and unformatted id "34" give
        // DEEP_LINKING_CUSTOM_SCHEME followed by "#!section=12&item=34"; otherwise the empty
        // string is returned.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(idItem))
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", id, idItem);
        else
            return "";
    }

    private Notification createNotification() {
        // Every caller skips posting when this returns null.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        // Image
        Bitmap art = null;
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // A thumbnail URL uses the cached image, falling back to the audiotrack icon when the
        // cache returns null; no URL uses the app icon.
        if (artUrl != null && !artUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if(art == null)
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
        } else
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);


        // Index of the play/pause action, the only one shown in compact view
        int playPauseIndex = 0;
        // When Previous is added first, play/pause moves to index 1: with previous and next
        // allowed the actions are [previous, play/pause, next] and the compact view shows index 1.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseIndex = 1;
        }

        addPlayPauseAction(builder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        MediaStyle style = new MediaStyle();
        // The compact view shows only the play/pause action found above.
        style.setShowActionsInCompactView(playPauseIndex);
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        style.setCancelButtonIntent(createActionIntent());
        builder.setStyle(style);

        builder.setColor(mNotificationColor);

        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setContentIntent(createContentIntent(description));

        builder.setContentTitle(description.getTitle());

        builder.setContentText(description.getSubtitle());

        builder.setLargeIcon(art);

        // setNotificationPlaybackState may still turn the chronometer off when not playing, so it
        // runs after this.
        if(!mIsLiveStream)
            builder.setUsesChronometer(true);

        // Must come last: it overrides the when, chronometer and ongoing settings made above.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent(){
        // Attached to the MediaStyle cancel button in createNotification.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The cancel button sends a media-button broadcast to this package carrying an ACTION_DOWN
        // key event with an unknown key code.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {

        String label;
        int icon;
        PendingIntent intent;

        // Any state other than PLAYING, such as paused or buffering, shows Play. A live stream
        // keeps the pause label but gets the stop icon and mStopIntent.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;

        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // On the first startNotification call the flag is still false, so this path runs and the
        // notification is built without when or ongoing settings; startNotification then makes the
        // service foreground again.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // When is set back by the position so the chronometer shows it: a position of 30000 ms
            // puts when 30 seconds ago and the chronometer reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if(!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Ongoing only while playing, so a paused or stopped notification can be dismissed.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Registered on the controller in startNotification, or in updateSessionToken when the
     * controller is replaced while shown.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Cached before the rebuild so createNotification and addPlayPauseAction see the new
            // state.
            mPlaybackState = state;
            // STOPPED or NONE drops foreground but keeps the notification (false); the rebuild is
            // posted for every state, so a stopped one shows Play and is not ongoing.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // The rebuild also refreshes mSectionId, mPlaylistId and mIsLiveStream from the new
            // metadata.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // If the service now returns a different token, a new controller is created and
                // the callback moves to it while the notification is shown.
                updateSessionToken();
            } catch (RemoteException e) {
                // ignore if the media controller could not connect
            }
        }
    };
}
