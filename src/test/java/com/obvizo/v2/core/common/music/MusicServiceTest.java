/*
 * Checks MusicService through a MediaControllerCompat on its session token and through the
 * PendingIntents of the notification's own buttons. The tests assert playback state, position,
 * metadata and the shown notification. JUnit builds the fields anew for each test, so each test
 * gets a fresh service. The tests treat section "1" as on demand, "2" and "3" as live, and "4" as
 * having no notification player.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceExample.buttons;
import static com.obvizo.v2.core.common.music.MusicServiceExample.queue;
import static com.obvizo.v2.core.common.music.MusicServiceExample.shown;
import static com.obvizo.v2.core.common.music.MusicServiceExample.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only onCreate runs; the controller is built from the token it creates.
     */
    private final ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
    private final MediaControllerCompat controller =
            new MediaControllerCompat(service.get(), service.get().getSessionToken());

    private void play(MediaMetadataCompat... tracks) {
        // Passing the queue makes every call start over at the first track, at 0 ms.
        controller.getTransportControls().playFromMediaId(tracks[0].getDescription().getMediaId(), queue(tracks));
    }

    /** Presses the shown notification's button at the index, through its own PendingIntent. */
    private void press(int index) throws Exception {
        shown().actions[index].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    @Test
    public void playingPostsTheForegroundNotification() {
        play(track("1", "11", "Morning", "Ann"), track("1", "12", "Evening", "Bob"));
        Notification notification = shown();
        assertEquals(notification, shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("Morning", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first of two tracks offers no Previous, matching the skip actions setState offers at
        // index 0.
        assertEquals("Pause Next", buttons(notification));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("jbmusic://#!section=1&item=11", open.getDataString());
    }

    @Test
    public void pausePlayNextAndPreviousButtons() throws Exception {
        play(track("1", "11", "Morning", "Ann"), track("1", "12", "Evening", "Bob"));
        // Advances the clock behind SystemClock.elapsedRealtime by 90 s while playing, so the
        // pause stores 90000 ms.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        press(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals("Play Next", buttons(shown()));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        press(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Still 90000, not 100000: the 10 s spent paused do not count, and the resume keeps the
        // frozen position.
        assertEquals(90_000, controller.getPlaybackState().getPosition());
        press(1);
        assertEquals("Evening", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Previous Pause", buttons(shown()));
        // Button 0 is now Previous, which restarts the first track at 0 ms.
        press(0);
        assertEquals("Morning", controller.getMetadata().getDescription().getTitle().toString());
        assertEquals(0, controller.getPlaybackState().getPosition());
    }

    @Test
    public void liveSectionStopsOrResets() throws Exception {
        play(track("2", "21", "Radio", "Live"));
        // A single live track shows one button, Pause with the stop icon; pressing it stops rather
        // than pauses.
        assertEquals("Pause(stop)", buttons(shown()));
        press(0);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        play(track("3", "31", "Radio", "Live"));
        // Section "3" ends in STATE_NONE, which only the ACTION_RESET custom action sets.
        press(0);
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
    }

    @Test
    public void stopButtonWorksAfterSwitchingFromOnDemandToLive() throws Exception {
        play(track("1", "11", "Morning", "Ann"));
        // The second queue replaces the first, so the button must now follow section "2".
        play(track("2", "21", "Radio", "Live"));
        press(0);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void stoppedNotificationShowsPlayAndPlaysAgain() throws Exception {
        play(track("2", "21", "Radio", "Live"));
        press(0);
        assertEquals("Play", buttons(shown()));
        // A stopped notification is no longer ongoing, so it can be dismissed.
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
        press(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void disabledSectionPostsNothing() {
        play(track("4", "41", "Quiet", "Nobody"));
        // Playback runs as usual; only notification 103 is left unposted.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(shown());
    }

    private int largeIconWidth() {
        return shown().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void largeIconIsTheFetchedArt() throws Exception {
        File art = folder.newFile("art.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", art);
        // One URL per track: a file that does not exist, a PNG 30 pixels wide and an empty URL.
        String[] urls = {new File(folder.getRoot(), "missing.png").toURI().toString(), art.toURI().toString(), ""};
        MediaMetadataCompat[] tracks = new MediaMetadataCompat[3];
        for (int i = 0; i < 3; i++)
            tracks[i] = new MediaMetadataCompat.Builder(track("1", "1" + i, "Track " + i, "Ann"))
                    .putString("__LARGE_THUMBNAIL__", urls[i]).build();
        play(tracks);
        // The missing file's download fails silently, leaving the icon 24 pixels wide.
        assertEquals(24, largeIconWidth());
        press(1);
        // Art downloads on AlbumArtCache's worker thread, so this polls up to 100 times at 20 ms,
        // about 2 s. Each read idles the main looper, which runs the posted cache write and
        // listener.
        for (int i = 0; i < 100 && largeIconWidth() != 30; i++)
            Thread.sleep(20);
        assertEquals(30, largeIconWidth());
        press(2);
        // An empty URL starts no download at all.
        assertEquals(48, largeIconWidth());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() {
        play(track("1", "11", "Morning", "Ann"));
        service.destroy();
        assertNull(shown());
    }
}
