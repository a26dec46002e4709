/* Stand-in for the Flutter engine's v1 embedding (io.flutter.view.FlutterView), which is not served:
 * a blank View that keeps the channels' handlers by name and plays the Flutter UI's side of them. */
package io.flutter.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {

    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    /* The Flutter UI calls a method on a channel; the handler answers through result */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        // A channel without a handler throws here; the engine replies empty instead.
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /* The Flutter UI listens on an event channel; as in the engine, an event is taken on the main thread only */
    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, event -> {
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new IllegalStateException("event sent off the main thread: " + event);
            events.success(event);
        });
    }
}
