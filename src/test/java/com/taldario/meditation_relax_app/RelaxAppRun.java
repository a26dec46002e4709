/*
 * Harness that runs MainActivity under Robolectric and plays the system's part around it; the
 * other tests share it, and run() drives it from a script of calls. startApp registers
 * RelaxAppService as the binder for its component before creating the activity, so the activity's
 * bindService reaches the same service object the tests inspect. call, push and pass each end in
 * system(), which runs the main looper, hands queued startService intents to onStartCommand,
 * rebuilds the running-service list, and collects new notifications and started activities.
 * Events, notifications and activities accumulate for the whole life of one instance.
 */
package com.taldario.meditation_relax_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/* The start: MainActivity under Robolectric, with the Android system's part (the bound and started
 * RelaxAppService, media, running services) and the Flutter UI's part (calls on flutter.native/relaxMusic,
 * events of com.taldario/app_events) and FCM's (push messages, new tokens).
 * mvn -B test -Dtest=RelaxAppRun -Dcalls=FILE, one call a line: METHOD key=value ... */
@RunWith(RobolectricTestRunner.class)
public class RelaxAppRun {

    public static final String CHANNEL = "flutter.native/relaxMusic";
    public static final String EVENTS = "com.taldario/app_events";

    public Application app;
    public RelaxAppService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Events in arrival order, filled by the listener that startApp registers on EVENTS.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Intent> activities = new ArrayList<>();
    /**
     * Compares by identity, because the shadow NotificationManager returns all posted
     * notifications on every call, and each one must be recorded only once.
     */
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Grows with every delivered start intent, so onStartCommand sees ids 1, 2, 3 and so on.
     */
    private int startId = 0;

    /* The system creates RelaxAppService for bindService and MainActivity; the Flutter UI listens on its events */
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration and no preparation delay, so preparing
        // succeeds for any path unless a test registers an exception for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.setupService(RelaxAppService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RelaxAppService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Registered between create and start, so events sent during start and resume are
        // captured.
        activity.getFlutterView().listen(EVENTS, event -> {
            events.add(event);
            System.out.println("event " + event);
        });
        controller.start().resume();
        system();
    }

    /* What the system does meanwhile: the main thread runs, started services get onStartCommand,
     * the ActivityManager lists RelaxAppService, notifications show, activities start */
    public void system() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains all queued start intents, including any queued by an earlier delivery.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, ++startId);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RelaxAppService.class);
        // Foreground only if a foreground notification was set and not stopped since.
        info.foreground = shadowOf(service).getLastForegroundNotification() != null
                && !shadowOf(service).isForegroundStopped();
        // Replaces the list on each call, so a test's own setServices lasts only until the next
        // system().
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (seen.add(notification)) {
                notifications.add(notification);
                Object style = notification.extras.get(Notification.EXTRA_TEMPLATE);
                // The style name is cut after the last '$', for example Notification$BigTextStyle
                // becomes BigTextStyle.
                System.out.println("notification [" + notification.getChannelId() + "] "
                        + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.get(Notification.EXTRA_TEXT)
                        + (style == null ? "" : " (" + style.toString().replaceAll(".*\\$", "") + ")"));
            }
        }
        // Drains started activities in order and keeps each one in activities.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; activities.add(started)) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // For a chooser, it also prints the extras of the wrapped intent.
            System.out.println("activity " + started.getExtras() + (inner == null ? "" : " " + inner.getExtras()));
        }
    }

    /* The Flutter UI calls a method on flutter.native/relaxMusic; returns the answer */
    public Object call(String method, Map<String, Object> arguments) {
        // A one-element array lets the lambda store the reply; it stays null if no reply arrives
        // before system() returns.
        Object[] answer = {null};
        activity.getFlutterView().invokeMethod(CHANNEL, method, arguments, result -> {
            answer[0] = result;
            System.out.println(method + " -> " + result);
        });
        system();
        return answer[0];
    }

    public Object call(String method) {
        return call(method, new HashMap<>());
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Reads pairs as key then value; an odd count fails on the last key, and a non-String key
        // fails its cast.
        for (int i = 0; i < keysAndValues.length; i += 2)
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return arguments;
    }

    /* Time passes, on the clock and on the main thread */
    public void pass(double seconds) throws InterruptedException {
        // Sleeps in real time for code that reads the wall clock, and then advances the main
        // looper's clock by the same span.
        Thread.sleep((long) (seconds * 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        system();
    }

    /* FCM delivers a push message to the app's messaging service, created as the system creates it */
    public void push(Map<String, String> data) {
        Robolectric.setupService(FCM_FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        system();
    }

    /* METHOD key=value ...: a word without '=' goes on the value before it */
    static Map<String, Object> arguments(String[] words) {
        Map<String, Object> arguments = new HashMap<>();
        String key = null;
        // Starts at 1, because words[0] is the method name.
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            // Requiring eq > 0 makes a word that begins with '=' count as more text for the
            // current value.
            if (eq > 0) {
                key = words[i].substring(0, eq);
                arguments.put(key, words[i].substring(eq + 1));
            } else if (key != null) {
                // For example, "push message=Time to relax" gives message "Time to relax"; words
                // before the first key are dropped.
                arguments.put(key, arguments.get(key) + " " + words[i]);
            }
        }
        // Values are converted only after joining, so multi-word values stay strings.
        arguments.replaceAll((k, v) -> value((String) v));
        return arguments;
    }

    static Object value(String text) {
        // "30" becomes Integer 30, "0.5" becomes Double 0.5, and "true" becomes Boolean; "1." and
        // ".5" stay strings.
        if (text.matches("-?\\d+")) return Integer.valueOf(text);
        if (text.matches("-?\\d+\\.\\d+")) return Double.valueOf(text);
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        return text;
    }

    @Test
    public void run() throws Exception {
        // Sends all Logcat output to standard output, so a scripted run shows the app's log lines.
        ShadowLog.stream = System.out;
        startApp();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into one empty word, so it is skipped along with lines that
            // start with '#'.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            Map<String, Object> arguments = arguments(words);
            if (words[0].equals("wait")) {
                pass(Double.parseDouble(words[1]));
            } else if (words[0].equals("push")) {
                Map<String, String> data = new HashMap<>();
                // Push data must be strings, so converted values are turned back into text, for
                // example Integer 5 becomes "5".
                arguments.forEach((k, v) -> data.put(k, String.valueOf(v)));
                push(data);
            } else if (words[0].equals("newtoken")) {
                Robolectric.setupService(FCM_FirebaseMessagingService.class).onNewToken((String) arguments.get("token"));
            } else {
                call(words[0], arguments);
            }
        }
        // Tears the activity down, then runs system() once more, so the service stop and any final
        // notifications are recorded.
        controller.pause().stop().destroy();
        system();
    }
}
