/*
 * Forwards the SDK's QR parse result and device, without logging, to the shared notifier, which
 * tells Dart or shows a toast on a null device.
 */
package com.elrotor.cast.source.channel;

import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

final class QrCodeListener implements IServiceInfoParseListener {

  public static final QrCodeListener INSTANCE = new QrCodeListener();

  @Override
  public final void onParseResult(int result, LelinkServiceInfo info) {
    FlutterMethodNotifier.Companion.getInstance()
        .notifyQRParsed(info, result);
  }
}
