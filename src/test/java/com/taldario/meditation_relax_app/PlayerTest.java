/*
 * Robolectric tests for playback, volume, timer, screen, share and service lifecycle. Each test
 * starts the app, takes the service's RelaxAppPlayer, issues Flutter channel calls through
 * RelaxAppRun, and then checks the answers, player fields, MediaPlayer shadow state, notifications
 * and service stop records. The volume helper reads the left volume of a single player's private
 * mediaPlayer, so expected values are the product of the sound's own volume, the global volume and
 * the fade volume. The timer test mixes real sleeps with main-looper idling, because timerEndAt is
 * compared against wall-clock time.
 */
package com.taldario.meditation_relax_app;

import static com.taldario.meditation_relax_app.RelaxAppRun.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final RelaxAppRun host = new RelaxAppRun();
    private RelaxAppPlayer player;

    @Before
    public void start() {
        host.startApp();
        // Read after startApp, since the service is only created there.
        player = host.service.player;
    }

    /**
     * Sound names map to file:/sounds/<sound>.mp3; tests that register a failure for a file must
     * use the same URI form.
     */
    private Object play(String type, String sound) {
        return host.call("play", args("type", type, "sound", sound, "file", "file:/sounds/" + sound + ".mp3"));
    }

    private static float volume(RelaxAppSinglePlayer single) {
        MediaPlayer media = ReflectionHelpers.getField(single, "mediaPlayer");
        return shadowOf(media).getLeftVolume();
    }

    private boolean keepScreenOn() {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void playLoopsInTheForegroundServiceAtTheVolumeProduct() {
        assertEquals("playing", play("music", "rain"));
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("audioRelaxService", notification.getChannelId());
        assertEquals(host.app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.playing_notification_desc),
                notification.extras.getString(Notification.EXTRA_TEXT));
        MediaPlayer media = ReflectionHelpers.getField(player.music, "mediaPlayer");
        assertTrue(media.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
        // Music volume 0.7 times global volume 0.7 times fade 1.0 gives 0.49.
        assertEquals(0.7f * 0.7f * 1.0f, volume(player.music), 1e-6);
    }

    @Test
    public void threeSoundsAtMostAndDingPlaysNothing() {
        for (String sound : new String[] {"birds", "wind", "fire"})
            assertEquals("playing", play("sound", sound));
        // Status holds three sound slots; once all three play, a fourth sound answers
        // max_sound_limit instead of replacing one.
        assertEquals("max_sound_limit", play("sound", "sea"));
        assertEquals("playing", play("ding", "ding"));
        List<Map<String, Object>> status = (List<Map<String, Object>>) host.call("status");
        // Ding answers "playing" yet takes no slot: the music entry stays pending and the last
        // sound slot still holds fire.
        assertEquals("pending", status.get(0).get("status"));
        assertEquals("fire", status.get(3).get("fname"));
    }

    @Test
    public void statusAndCurrentVolumeTellWhatPlays() {
        play("music", "rain");
        Map<String, Object> music = ((List<Map<String, Object>>) host.call("status")).get(0);
        assertEquals("playing", music.get("status"));
        assertEquals("rain", music.get("fname"));
        assertEquals("music", music.get("type"));
        // The volume comes back as the float 0.7 widened to double, while the global values below
        // are exact doubles.
        assertEquals((double) 0.7F, music.get("volume"));
        assertEquals(Map.of("globalVolume", 0.7, "globalFadeVolume", 1.0), host.call("getCurrentVolume"));
    }

    @Test
    public void volumesFollowVolumeTimesGlobalTimesFade() {
        play("music", "rain");
        play("sound", "birds");
        assertEquals("processing", host.call("soundVolume", args("type", "sound", "sound", "birds", "volume", 0.5)));
        host.call("globalVolume", args("volume", 0.8));
        host.call("globalFadeVolume", args("volume", 0.5));
        // Birds: 0.5 times 0.8 times 0.5 gives 0.2; music below: 0.7 times 0.8 times 0.5 gives
        // 0.28.
        assertEquals(0.5f * 0.8f * 0.5f, volume(player.sounds.get(0)), 1e-6);
        assertEquals(0.7f * 0.8f * 0.5f, volume(player.music), 1e-6);
        // Sea is not playing, so setting its volume leaves both players' volumes unchanged.
        host.call("soundVolume", args("type", "sound", "sound", "sea", "volume", 0.1));
        assertEquals(0.5f * 0.8f * 0.5f, volume(player.sounds.get(0)), 1e-6);
        assertEquals(0.7f * 0.8f * 0.5f, volume(player.music), 1e-6);
    }

    @Test
    public void stopSoundAndStopAllFreeThePlayersThenTheServiceStops() {
        play("music", "rain");
        play("sound", "birds");
        // Stopping a sound that is not playing still answers "stopped" and leaves birds untouched.
        assertEquals("stopped", host.call("stopSound", args("type", "sound", "sound", "wind")));
        assertEquals("playing", player.sounds.get(0).status);
        assertEquals("stopped", host.call("stopSound", args("type", "sound", "sound", "birds")));
        assertEquals("pending", player.sounds.get(0).status);
        // The single player drops its MediaPlayer once stopped, and its slot returns to pending.
        assertNull(ReflectionHelpers.getField(player.sounds.get(0), "mediaPlayer"));
        // Music still plays, so stopping one sound must not stop the service.
        assertNull(shadowOf(host.app).getNextStoppedService());
        assertEquals("processing", host.call("stopAll"));
        assertEquals("pending", player.music.status);
        // Once stopAll leaves nothing playing, the service leaves the foreground and a stop of the
        // service is recorded.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void timerRunsOnlyWhilePlayingAndCanBeDisabled() {
        host.call("setTimer", args("hour", 1, "minute", 30, "ding", false));
        // Setting a timer with nothing playing starts no timer; the timer is only created once a
        // sound starts.
        assertNull(player.timer);
        play("sound", "birds");
        assertNotNull(player.timer);
        Map<String, Object> timer = (Map<String, Object>) host.call("getTimer");
        assertEquals(true, timer.get("isTimerEnabled"));
        // One hour thirty minutes is 5400, so the start and end values differ in seconds.
        assertEquals(5400L, (long) timer.get("timerEndAt") - (long) timer.get("timerStartAt"));
        assertEquals("processing", host.call("disableTimer"));
        assertNull(player.timer);
        assertEquals(false, ((Map<String, Object>) host.call("getTimer")).get("isTimerEnabled"));
        // Disabling the timer leaves playback running.
        assertTrue(player.atLeastOnePlaying());
    }

    @Test
    public void atTheTimersEndTheVolumeFadesThenAllStops() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        // A second listener on the events channel, registered after startApp, collects what the
        // timer's end sends.
        host.activity.getFlutterView().listen(RelaxAppRun.EVENTS, events::add); /* the Flutter UI listens after the bind */
        play("music", "rain");
        host.call("setTimer", args("hour", 0, "minute", 1, "ding", false));
        // Moving the end 3 seconds ahead skips most of the minute, so the fade and stop happen
        // within the 10-second deadline.
        player.timerEndAt = new Date(System.currentTimeMillis() + 3000); /* the minute's last seconds */
        double lowest = 1.0;
        long deadline = System.currentTimeMillis() + 10000;
        // Loops until an event has arrived and nothing plays, or until 10 seconds pass; each pass
        // records the lowest fade volume and runs pending main-thread work.
        while ((events.isEmpty() || player.atLeastOnePlaying()) && System.currentTimeMillis() < deadline) {
            lowest = Math.min(lowest, player.globalFadeVolume);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A lowest fade below 0.5 shows that the volume faded before playback stopped.
        assertTrue(lowest < 0.5);
        // The listener that startApp registered saw only the start event, while StopServiceNow
        // reached the listener registered in this test.
        assertEquals(List.of("audio_service_ready"), host.events);
        assertEquals(List.of("StopServiceNow"), events);
        assertFalse(player.atLeastOnePlaying());
        // system() lets the queued service work run, so the foreground stop and the service stop
        // are recorded.
        host.system();
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void aFileThatCannotPlayAnswersSomethingWrongAndLeavesItsPlayerFree() {
        // The shadow MediaPlayer throws this IOException when the gone.mp3 data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse("file:/sounds/gone.mp3")),
                new IOException("unreachable"));
        // Both music and sound answer something_wrong, and each player goes back to pending with
        // no MediaPlayer, so nothing counts as playing.
        assertEquals("something_wrong", play("music", "gone"));
        assertEquals("something_wrong", play("sound", "gone"));
        assertEquals("pending", player.music.status);
        assertEquals("pending", player.sounds.get(0).status);
        assertNull(ReflectionHelpers.getField(player.music, "mediaPlayer"));
        assertFalse(player.atLeastOnePlaying());
    }

    @Test
    public void keepScreenOnAndOffAndClearedOnPause() {
        host.call("keepScreenOn");
        assertTrue(keepScreenOn());
        host.call("keepScreenOff");
        assertFalse(keepScreenOn());
        host.call("keepScreenOn");
        host.controller.pause();
        // Pausing the activity clears the keep-screen-on flag without a keepScreenOff call.
        assertFalse(keepScreenOn());
    }

    @Test
    public void shareOpensAChooserAroundTheText() {
        host.call("share", args("title", "Relax", "link", "https://example.org/app", "shareTitle", "Share with"));
        Intent chooser = host.activities.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Relax", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title and the link joined by one space.
        assertEquals("Relax https://example.org/app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setDingPathAnswersProcessing() {
        assertEquals("processing", host.call("setDingPath", args("path", "/sdcard/ding.mp3")));
    }

    @Test
    public void onStopUnbindsAndOnDestroyKeepsAForegroundServicePlaying() {
        play("music", "rain");
        host.controller.pause().stop();
        // Stopping the activity unbinds its one service connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        host.controller.destroy();
        assertTrue(player.atLeastOnePlaying());
        // With music playing in the foreground, destroying the activity neither stops playback nor
        // stops the service.
        assertNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void onDestroyStopsTheServiceWhenNothingPlays() {
        host.controller.pause().stop().destroy();
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void onDestroyStopsTheServiceOutOfTheForeground() {
        play("music", "rain");
        // Empties the running-service list, so the service is not seen as foreground; pause, stop
        // and destroy don't call system(), so the empty list holds until destroy.
        shadowOf(host.app.getSystemService(ActivityManager.class)).setServices(List.of());
        host.controller.pause().stop().destroy();
        assertFalse(player.atLeastOnePlaying());
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void onDestroyStopsTheServiceWithNotificationsOff() {
        play("music", "rain");
        // With notifications disabled, destroy stops playback and the service even while music
        // plays.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        host.controller.pause().stop().destroy();
        assertFalse(player.atLeastOnePlaying());
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }
}
