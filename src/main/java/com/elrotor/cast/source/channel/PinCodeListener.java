/*
 * Receives the SDK's pin code parse result, logs it under the cast handler's tag, and forwards
 * code and device to the shared notifier, which tells Dart or shows a toast.
 */
package com.elrotor.cast.source.channel;

import android.util.Log;

import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

final class PinCodeListener implements IServiceInfoParseListener {

  public static final PinCodeListener INSTANCE = new PinCodeListener();

  @Override
  public final void onParseResult(int result, LelinkServiceInfo info) {
    Log.i(CastMethodHandler.Companion.getTag(), "browsePinCode " + result + "  info:" + info);
    FlutterMethodNotifier.Companion.getInstance()
        .notifyPinCodeParsed(info, result);
  }
}
