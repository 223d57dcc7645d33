// Stand-in for the Flutter engine's messenger (a host that is not rebuilt here); calls pass as
// MethodCall objects, not bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call);
}
