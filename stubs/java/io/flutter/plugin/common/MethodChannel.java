/* Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel, which is not served. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public final class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error and notImplemented; here, neither.
     */
    public interface Result {
        void success(Object result);
    }

    private final FlutterView view;
    private final String name;

    public MethodChannel(FlutterView view, String name) {
        this.view = view;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        view.methodHandlers.put(name, handler);
    }
}
