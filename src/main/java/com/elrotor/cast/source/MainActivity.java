/*
 * Hosts the Flutter UI and connects it to the native casting layer in both directions, then starts
 * the casting SDK helper once the activity is created.
 */
package com.elrotor.cast.source;

import android.os.Bundle;

import com.hpplay.sdk.source.log.SourceLog;
import com.elrotor.cast.source.channel.CastMethodHandler;
import com.elrotor.cast.source.channel.FlutterMethodNotifier;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

  private final String tag = "MainActivityTEST";

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
    super.configureFlutterEngine(flutterEngine);
    SourceLog.w(tag, "configureFlutterEngine");
    // Until this runs, the shared notifier has no channel and silently drops every event meant for
    // Dart.
    FlutterMethodNotifier.Companion.getInstance()
        .attachEngine(flutterEngine);
    CastMethodHandler.Companion.setupChannel(flutterEngine);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SourceLog.w(tag, "onCreate");
    LelinkHelper.Companion.getInstance().initSdk();
  }
}
