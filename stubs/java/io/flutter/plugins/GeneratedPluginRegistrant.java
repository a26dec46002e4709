/* Stand-in for the registrant that the Flutter tool generates: this app uses no Flutter plugins,
 * so there is nothing to register. */
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterActivity registry) {
    }
}
