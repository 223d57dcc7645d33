// Stand-in for the Flutter engine's application class (a host that is not rebuilt here).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
