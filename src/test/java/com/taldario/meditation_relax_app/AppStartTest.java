/*
 * Checks what starting the app leaves in place: the notification channel, the audio_service_ready
 * event sent to the Flutter side, and a status answer listing four players, with music first and
 * all of them still pending before anything plays.
 */
package com.taldario.meditation_relax_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final RelaxAppRun host = new RelaxAppRun();

    @Test
    public void startMakesTheChannelBindsTheServiceAndAnswersStatus() {
        host.startApp();
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("meditation_relax_app"));
        assertEquals(List.of("audio_service_ready"), host.events);
        List<Map<String, Object>> status = (List<Map<String, Object>>) host.call("status");
        assertEquals(4, status.size());
        assertEquals("music", status.get(0).get("type"));
        for (Map<String, Object> player : status)
            assertEquals("pending", player.get("status"));
    }
}
