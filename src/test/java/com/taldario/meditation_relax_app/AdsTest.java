/*
 * Robolectric tests that drive the app's ads and analytics through calls on the Flutter method
 * channel, and read the results back from Logcat entries captured by ShadowLog. Each test starts
 * the app through its own RelaxAppRun in start(). So the activity, the bound service and the first
 * interstitial load are all in place before the test body runs. Ad progress is checked as the
 * ordered list of messages under the Ads tag, which AdView and InterstitialAd write when their
 * posted main-thread work runs. Analytics is checked the same way, under the FirebaseAnalytics
 * tag.
 */
package com.taldario.meditation_relax_app;

import static com.taldario.meditation_relax_app.RelaxAppRun.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final RelaxAppRun host = new RelaxAppRun();

    @Before
    public void start() {
        host.startApp();
    }

    /**
     * Keeps only the message texts for the tag, in the order they were logged, so assertions can
     * compare plain string lists.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void loadBannerLaysOneBannerAtTheBottomAndAnswersOnce() {
        List<Object> replies = new ArrayList<>();
        // Invokes the channel directly rather than through host.call, so every reply to this first
        // loadBanner is collected, not just the last one.
        host.activity.getFlutterView().invokeMethod(RelaxAppRun.CHANNEL, "loadBanner", new HashMap<>(), replies::add);
        host.system();
        // A second loadBanner also answers "true", but the child count and the single "banner
        // loaded" entry below show it neither lays out nor loads a second banner.
        assertEquals("true", host.call("loadBanner"));
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        LinearLayout layout = (LinearLayout) content.getChildAt(1);
        assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
        // Masking keeps only the vertical part of the gravity, so a horizontal bit set along with
        // BOTTOM does not fail the check.
        assertEquals(Gravity.BOTTOM, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertTrue(layout.getChildAt(0) instanceof AdView);
        assertEquals(List.of("interstitial loaded", "banner loaded"), logs("Ads"));
        // Reads the private listener that setAdListener stored, so later loaded and failed events
        // can be fired by hand.
        AdListener refresh = ReflectionHelpers.getField(layout.getChildAt(0), "listener"); /* the ad service refreshes it */
        refresh.onAdLoaded();
        refresh.onAdFailedToLoad(3);
        // After both events, the first call still has exactly one reply, so the result is answered
        // only once.
        assertEquals(List.of("true"), replies);
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void showAdvIntShowsTheLoadedInterstitialAndLoadsTheNext() {
        assertEquals("processing", host.call("showAdvInt"));
        // The interstitial loaded at start is shown, and the next load's posted work has already
        // run, because call() idles the main looper.
        assertEquals(List.of("interstitial loaded", "interstitial shown", "interstitial loaded"), logs("Ads"));
    }

    @Test
    public void lifecycleReachesTheBannerAndResumeReloadsAnOldInterstitial() {
        host.call("loadBanner");
        host.controller.pause();
        // Advances the main looper's clock by 21 minutes while paused; after resume, a second
        // "interstitial loaded" is expected, so an interstitial this old gets loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        host.controller.resume();
        host.system();
        host.controller.pause().stop().destroy();
        assertEquals(List.of("interstitial loaded", "banner loaded", "banner paused", "banner resumed",
                "interstitial loaded", "banner paused", "banner destroyed"), logs("Ads"));
    }

    @Test
    public void analyticsLogsTheHomeViewAndEachPlay() {
        host.call("play", args("type", "music", "sound", "rain", "file", "file:/sounds/rain.mp3"));
        List<String> events = logs("FirebaseAnalytics");
        // The lookaheads accept item_id and content_type in either order within the logged text;
        // entry 0 is the home view logged at start, and entry 1 is the play.
        assertTrue(events.get(0).matches("select_content(?=.* item_id=view)(?=.* content_type=home).*"));
        assertTrue(events.get(1).matches("select_content(?=.* item_id=playMusic/rain)(?=.* content_type=relaxContent).*"));
    }
}
