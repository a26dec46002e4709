/* Stand-in for the Flutter engine's v1 embedding (io.flutter.app.FlutterActivity), which is not served:
 * an Activity whose content is a FlutterView, the registry that GeneratedPluginRegistrant takes. */
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {

    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
