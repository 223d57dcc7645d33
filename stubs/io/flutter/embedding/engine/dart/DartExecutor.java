// Stand-in for the Flutter engine's Dart executor (a host that is not rebuilt here). It joins the
// app and the Dart side by channel name, with no byte codec: the Dart side sends a MethodCall to
// the app's handler and gets the Result, and hears every call the app invokes on a channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    appHandlers.put(channel, handler);
  }

  /** From the app to the Dart side's handler of the channel, if any. */
  @Override
  public void send(String channel, MethodCall call) {
    MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
    if (handler != null) {
      handler.onMethodCall(call, result -> { });
    }
  }

  /** The Dart side's handler of what the app invokes on the channel. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** From the Dart side to the app's handler; false when the app has none on the channel. */
  public boolean dartSend(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
    if (handler == null) {
      return false;
    }
    handler.onMethodCall(call, result);
    return true;
  }
}
