/* Stand-in for the Flutter engine's io.flutter.plugin.common.EventChannel, which is not served. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public final class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this stub lacks both.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final FlutterView view;
    private final String name;

    public EventChannel(FlutterView view, String name) {
        this.view = view;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        view.streamHandlers.put(name, handler);
    }
}
