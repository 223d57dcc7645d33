/*
 * Turns casting SDK events into calls on a second Dart channel, each a method name with a small
 * argument map or null. Device data is flattened to JSON text: a sink becomes an object with its
 * name and numeric type codes, and the device list becomes one JSON array string. The names last
 * sent are remembered so an unchanged discovery list is not sent again. Pin code and QR parse
 * results also reach Dart here, or become a toast when the SDK gives back no device.
 */
package com.elrotor.cast.source.channel;

import android.util.Log;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.log.SourceLog;
import com.elrotor.cast.source.SourceApplication;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared instance, obtained through getInstance, that pushes SDK events to Dart over
 * "com.elrotor.cast.source/flutter_method". Every notify call is a silent no-op until attachEngine has
 * created the channel.
 */
public final class FlutterMethodNotifier {

  public static final Companion Companion = new Companion(null);
  /**
   * Built on the first getInstance under a lock, so all callers share one notifier and the channel
   * that attachEngine sets on it.
   */
  private static final Lazy<FlutterMethodNotifier> instanceDelegate =
      LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, InstanceFactory.INSTANCE);

  /**
   * Codes put in each sink's types array; a sink whose types text holds several markers gets
   * several codes, e.g. text containing both "Lelink" and "DLNA" yields [1,2].
   */
  private final int TYPE_LELINK = 1;
  private final int TYPE_DLNA = 2;
  private final int TYPE_IM = 3;

  private FlutterEngine flutterEngine;
  private MethodChannel channel;

  /**
   * Names from the last list sent to Dart, in list order, used by hasServiceListChanged to
   * suppress repeats; only touched inside the synchronized notifyServiceList.
   */
  private List<String> serviceNames = new ArrayList<>();

  private FlutterMethodNotifier() {
  }

  public FlutterMethodNotifier(DefaultConstructorMarker marker) {
    this();
  }

  /**
   * Replaces any earlier channel, so later events go to this engine only. If the engine has no
   * Dart executor, the channel is given a null messenger.
   */
  public final void attachEngine(FlutterEngine flutterEngine) {
    Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
    Log.w("FlutterMethod", "setFlutterEngine");
    this.flutterEngine = flutterEngine;
    BinaryMessenger binaryMessenger = null;
    DartExecutor dartExecutor = flutterEngine.getDartExecutor();
    if (dartExecutor != null) {
      binaryMessenger = dartExecutor.getBinaryMessenger();
    }

    this.channel =
        new MethodChannel(binaryMessenger, "com.elrotor.cast.source/flutter_method");
  }

  public final void notifyPassCallback(String msg) {
    Intrinsics.checkNotNullParameter(msg, "msg");
    Map args = MapsKt.mapOf(TuplesKt.to("msg", msg));
    SourceLog.w("FlutterMethod", "notifyPassMsg " + msg);
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onPassCallback", args);
    }
  }

  /**
   * Null and empty lists both clear the remembered names and always send an empty array, even if
   * the last send was already empty; a non-empty list is sent only when hasServiceListChanged
   * reports a difference.
   */
  public final synchronized void notifyServiceList(List<? extends LelinkServiceInfo> list) {
    if (list != null && !list.isEmpty()) {
      if (this.hasServiceListChanged(list)) {
        JSONArray array = new JSONArray();
        // Names are rebuilt alongside the JSON so both describe the same list. If an entry throws,
        // for example a null name failing the check below, the loop stops and the partial array is
        // still sent with the names gathered so far.
        this.serviceNames.clear();

        try {
          for (LelinkServiceInfo info : list) {
            String name = info.getName();
            Intrinsics.checkNotNullExpressionValue(name, "info.name");
            this.serviceNames.add(name);
            array.put(serviceInfoToJson(info));
          }
        } catch (Exception e) {
          SourceLog.w("FlutterMethod", e);
        }

        // Sent as one string under "list", e.g. [{"name":"TV","types":[1]}].
        String listJson = array.toString();
        Intrinsics.checkNotNullExpressionValue(listJson, "array.toString()");
        Map args = MapsKt.mapOf(TuplesKt.to("list", listJson));
        MethodChannel channel = this.channel;
        if (channel != null) {
          channel.invokeMethod("notifyList", args);
        }

      } else {
        // Logs the new size against the remembered size; nothing is sent to Dart.
        SourceLog.w("FlutterMethod", "update ignore " + list.size() + " / " + this.serviceNames.size());
      }
    } else {
      this.serviceNames.clear();
      String listJson = (new JSONArray()).toString();
      Intrinsics.checkNotNullExpressionValue(listJson, "array.toString()");
      Map args = MapsKt.mapOf(TuplesKt.to("list", listJson));
      MethodChannel channel = this.channel;
      if (channel != null) {
        channel.invokeMethod("notifyList", args);
      }

    }
  }

  public final void notifyLoading() {
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onLoading", null);
    }

  }

  public final void notifyStart() {
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onStart", null);
    }

  }

  public final void notifyPositionUpdate(int duration, int position) {
    Map args = MapsKt.mapOf(TuplesKt.to("duration", duration), TuplesKt.to("position", position));
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onPositionUpdate", args);
    }

  }

  public final void notifyInfo(int what, String data) {
    // A null data becomes an empty string, so Dart always receives a string here.
    Map args = MapsKt.mapOf(TuplesKt.to("what", what), TuplesKt.to("data", data == null ? "" : data));
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onInfo2", args);
    }

  }

  public final void notifyInfoExtra(int what, int data) {
    // The integer variant goes to onInfo1 under the key "extra", while the string variant above
    // goes to onInfo2 under "data".
    Map args = MapsKt.mapOf(TuplesKt.to("what", what), TuplesKt.to("extra", data));
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onInfo1", args);
    }

  }

  public final void notifyCompletion() {
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onCompletion", null);
    }

  }

  public final void notifyVolumeChanged(double percent) {
    Map args = MapsKt.mapOf(TuplesKt.to("percent", percent));
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onVolumeChanged", args);
    }

  }

  public final void notifyStop() {
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onStop", null);
    }

  }

  public final void notifyError(int what, int data) {
    Map args = MapsKt.mapOf(TuplesKt.to("what", what), TuplesKt.to("data", data));
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onError", args);
    }

  }

  public final void notifyPause() {
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("onPause", null);
    }

  }

  public final void sendTest() {
    Log.w("FlutterMethod", "test " + (this.channel == null));
    Map args = MapsKt.mapOf(TuplesKt.to("message", "android 主动调用 flutter test 方法"), TuplesKt.to("code", 200));
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.invokeMethod("test", args);
    }

  }

  /**
   * Only the count and name membership are compared, so order and repeats are ignored: remembered
   * [A, B] against new [B, A] or [A, A] counts as unchanged, while [A, C] counts as changed.
   */
  private final boolean hasServiceListChanged(List<? extends LelinkServiceInfo> list) {
    if (list.size() != this.serviceNames.size()) {
      return true;
    }
    for (LelinkServiceInfo info : list) {
      if (!this.serviceNames.contains(info.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each marker is a case-sensitive substring test on the types text. A null name or types value
   * fails, and sneakyThrow rethrows any failure unchanged, so callers see the original exception.
   */
  private final JSONObject serviceInfoToJson(LelinkServiceInfo info) {
    try {
      JSONObject json = new JSONObject();
      json.put("name", info.getName());
      JSONArray types = new JSONArray();
      String infoTypes = info.getTypes();
      Intrinsics.checkNotNullExpressionValue(infoTypes, "info.types");
      if (StringsKt.contains(infoTypes, "Lelink", false)) {
        types.put(this.TYPE_LELINK);
      }
      infoTypes = info.getTypes();
      Intrinsics.checkNotNullExpressionValue(infoTypes, "info.types");
      if (StringsKt.contains(infoTypes, "DLNA", false)) {
        types.put(this.TYPE_DLNA);
      }
      infoTypes = info.getTypes();
      Intrinsics.checkNotNullExpressionValue(infoTypes, "info.types");
      if (StringsKt.contains(infoTypes, "IM", false)) {
        types.put(this.TYPE_IM);
      }

      json.put("types", types);
      return json;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final void notifyConnect(LelinkServiceInfo info) {
    Intrinsics.checkNotNullParameter(info, "info");
    JSONObject json = serviceInfoToJson(info);
    if (json == null) {
      SourceLog.w("FlutterMethod", "notifyConnect ignore");
    } else {
      Map args = MapsKt.mapOf(TuplesKt.to("serviceInfo", json.toString()));
      MethodChannel channel = this.channel;
      if (channel != null) {
        channel.invokeMethod("onConnect", args);
      }

    }
  }

  public final void notifyDisconnect(LelinkServiceInfo info, int what, int extra) {
    Intrinsics.checkNotNullParameter(info, "info");
    JSONObject json = serviceInfoToJson(info);
    if (json == null) {
      SourceLog.w("FlutterMethod", "notifyDisconnect ignore");
    } else {
      // what and extra are passed through unchanged next to the sink's JSON text.
      Map args = MapsKt.mapOf(TuplesKt.to("serviceInfo", json.toString()), TuplesKt.to("what", what), TuplesKt.to("extra", extra));
      MethodChannel channel = this.channel;
      if (channel != null) {
        channel.invokeMethod("onDisconnect", args);
      }

    }
  }

  /**
   * A null device only shows a toast and sends nothing; otherwise Dart always gets the result
   * code, plus the device JSON text only when the code is 1. For example result 0 sends just
   * {result: 0}.
   */
  public final void notifyPinCodeParsed(LelinkServiceInfo info, int result) {
    if (info == null) {
      SourceApplication.Companion.showToast("解析失败");
    } else {
      Map args = MapsKt.mutableMapOf(TuplesKt.to("result", result));
      MethodChannel channel;
      if (result == 1) {
        args.put("serviceInfo", String.valueOf(serviceInfoToJson(info)));
        channel = this.channel;
        if (channel != null) {
          channel.invokeMethod("notifyPinCodeResolve", args);
        }
      } else {
        channel = this.channel;
        if (channel != null) {
          channel.invokeMethod("notifyPinCodeResolve", args);
        }
      }
    }
  }

  /**
   * Same rules as notifyPinCodeParsed, reported to Dart as notifyQRResolve.
   */
  public final void notifyQRParsed(LelinkServiceInfo info, int result) {
    if (info == null) {
      SourceApplication.Companion.showToast("解析失败");
    } else {
      Map args = MapsKt.mutableMapOf(TuplesKt.to("result", result));
      MethodChannel channel;
      if (result == 1) {
        args.put("serviceInfo", String.valueOf(serviceInfoToJson(info)));
        channel = this.channel;
        if (channel != null) {
          channel.invokeMethod("notifyQRResolve", args);
        }
      } else {
        channel = this.channel;
        if (channel != null) {
          channel.invokeMethod("notifyQRResolve", args);
        }
      }
    }
  }

  public static final Lazy<FlutterMethodNotifier> getInstanceDelegate() {
    return instanceDelegate;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked at runtime, so the original throwable propagates as is; the
    // RuntimeException return type only lets callers write throw in front of the call.
    throw (T) thrown;
  }

  public static final class Companion {

    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Every call returns the same lazily built notifier.
     */
    public final FlutterMethodNotifier getInstance() {
      return FlutterMethodNotifier.getInstanceDelegate().getValue();
    }

  }

}
