/*
 * Tests for push registration and push notifications. Each test starts a local PushServer on a
 * free port and points _App's static server field at it before the app starts. registration() then
 * waits for the record the app posts, keyed by the app's name and the install token, polling up to
 * 500 times at 10 ms (about 5 seconds) and returning null if nothing arrives. Messages go through
 * RelaxAppRun.push, and the resulting notifications are read from host.notifications.
 */
package com.taldario.meditation_relax_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final RelaxAppRun host = new RelaxAppRun();
    private PushServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the HTTP server's
        // address.
        server = new PushServer(0);
        // Must be set before startApp, because the app registers while starting.
        ReflectionHelpers.setStaticField(_App.class, "server", "http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
        host.startApp();
    }

    @After
    public void stop() {
        // Stops with no delay, so the port is released before the next test starts its own server.
        server.http.stop(0);
    }

    private Map<String, String> registration() throws InterruptedException {
        String key = "meditation_relax_app " + FirebaseInstanceId.getInstance().getToken("", "FCM");
        for (int i = 0; i < 500 && !server.registrations.containsKey(key); i++)
            Thread.sleep(10);
        return server.registrations.get(key);
    }

    @Test
    public void startRegistersTheInstallsTokenInEnglish() throws Exception {
        // Map.of equality demands exactly these three entries and no others.
        assertEquals(Map.of("os", "android", "token", FirebaseInstanceId.getInstance().getToken("", "FCM"),
                "language", "en"), registration());
    }

    @Test
    @Config(qualifiers = "it")
    public void aNewTokenIsRegisteredInItalian() throws Exception {
        registration();
        // Clearing the start-up registration makes the next wait see only the one sent for the new
        // token.
        server.registrations.clear();
        Robolectric.setupService(FCM_FirebaseMessagingService.class).onNewToken("refreshed");
        assertEquals("it", registration().get("language"));
    }

    @Test
    public void aMessageWithAPictureBecomesABigPictureNotification() {
        // The picture is a local file: URI of a project drawable, so it loads from disk.
        host.push(Map.of("message", "Time to relax", "media", new File("src/main/res/drawable/apprelax.png").toURI().toString()));
        Notification notification = host.notifications.get(0);
        assertEquals("meditation_relax_app", notification.getChannelId());
        assertEquals(host.app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to relax", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutPictureIsBigTextAndAnEmptyOneShowsNone() {
        // An empty message posts no notification at all.
        host.push(Map.of("message", ""));
        assertTrue(host.notifications.isEmpty());
        host.push(Map.of("message", "Breathe"));
        Notification notification = host.notifications.get(0);
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // Without media, the message is shown as BigTextStyle, with the whole message as the big
        // text.
        assertEquals("Breathe", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
