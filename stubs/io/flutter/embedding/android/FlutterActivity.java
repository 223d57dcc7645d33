// Stand-in for the Flutter engine's activity (a host that is not rebuilt here): onCreate makes the
// engine and hands it to configureFlutterEngine, as the embedding does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  /** The engine, through which the Dart side reaches the app's channels. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
