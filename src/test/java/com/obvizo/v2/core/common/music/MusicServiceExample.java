/*
 * Runs MusicService under Robolectric and plays a two-track queue through a MediaControllerCompat.
 * It prints the posted notification, presses its second button and prints it again. Its helpers
 * build tracks and queues and read the notification for MusicServiceTest too.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.jbmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Starts MusicService as the host would, plays section "1" and shows the notification. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    static MediaMetadataCompat track(String section, String item, String title, String artist) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist-" + section)
                .putString("__UNFORMATTED_ID__", item)
                .build();
    }

    static Bundle queue(MediaMetadataCompat... tracks) {
        Bundle extras = new Bundle();
        ArrayList<MediaMetadataCompat> list = new ArrayList<>();
        for (MediaMetadataCompat track : tracks)
            list.add(track);
        // The key onPlayFromMediaId reads to replace the whole queue.
        extras.putParcelableArrayList("__QUEUE__", list);
        return extras;
    }

    static Notification shown() {
        // Idling first runs work posted to the main looper, such as fetched art. A notification
        // that was never posted, or was cancelled, reads as null.
        ShadowLooper.idleMainLooper();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(103);
    }

    /** The buttons' labels, each marked "(stop)" where it shows the stop icon. */
    static String buttons(Notification notification) {
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions)
            buttons.append(action.title).append(action.getIcon().getResId() == R.drawable.ic_stop_white_24dp ? "(stop) " : " ");
        return buttons.toString().trim();
    }

    static void print(Notification notification) {
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ": " + buttons(notification));
    }

    @Test
    public void playAndPressNext() throws Exception {
        MusicService service = Robolectric.setupService(MusicService.class);
        new MediaControllerCompat(service, service.getSessionToken()).getTransportControls()
                .playFromMediaId("1", queue(track("1", "11", "Morning", "Ann"), track("1", "12", "Evening", "Bob")));
        // Per MusicServiceTest, this prints "Morning - Ann: Pause Next", then after Next "Evening
        // - Bob: Previous Pause".
        print(shown());
        shown().actions[1].actionIntent.send();
        print(shown());
    }
}
