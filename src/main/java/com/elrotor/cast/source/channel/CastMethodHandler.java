/*
 * Receives Dart calls on the cast channel and maps each method name to an action on the casting
 * SDK or the helper singleton, answering each handled call at most once. Discovery by pin code or
 * QR hands a static listener to the SDK; its parse result reaches Dart later through the shared
 * notifier, not in this reply. setupChannel needs a configured engine, which MainActivity passes
 * in from configureFlutterEngine.
 */
package com.elrotor.cast.source.channel;

import android.util.Log;

import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.bean.MicroAppInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.log.SourceLog;
import com.elrotor.cast.source.LelinkHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.URLEncoder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Handles Dart calls on "com.elrotor.cast.source/cast". Most branches fall through to the single
 * result.success at the end with reply, which stays an empty string unless a branch sets it.
 */
public final class CastMethodHandler implements MethodChannel.MethodCallHandler {

  /**
   * Also read by PinCodeListener through getTag for its log line.
   */
  private static String TAG = "CastPlugin";

  public static final Companion Companion = new Companion(null);

  public static final class Companion {

    public final String getTag() {
      return CastMethodHandler.TAG;
    }

    /**
     * Runs the configure hook first, then registers a new handler instance on the engine's Dart
     * executor; registering again under the same channel name replaces the earlier handler.
     */
    public final void setupChannel(FlutterEngine flutterEngine) {
      Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
      configure(flutterEngine);
      new MethodChannel(flutterEngine.getDartExecutor(), "com.elrotor.cast.source/cast")
          .setMethodCallHandler(new CastMethodHandler());
    }

    public final void configure(FlutterEngine engine) {
      CastMethodHandler.configureEngine(engine);
    }

    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  public static final void configureEngine(FlutterEngine engine) {
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Declared as Object so a branch can reply with either a String or a Boolean.
    Object reply = "";
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    SourceLog.i(TAG, "onMethodCall " + call.method);
    // Names are compared with areEqual, so a null method name matches no branch and ends in the
    // final branch that sends no reply.
    if (Intrinsics.areEqual("getChannel", call.method)) {
      reply = "vivo";
    } else if (Intrinsics.areEqual("test", call.method)) {
      reply = "test";
      Log.w("CastPlugin", "onMethodCall");
      // Dart sees both this reply and a separate incoming "test" call on the notifier channel.
      FlutterMethodNotifier.Companion.getInstance().sendTest();
    } else if (Intrinsics.areEqual("browsePinCode", call.method)) {
      // A missing pinCode is passed on as null; the call replies at once with the empty string
      // while the lookup result arrives later through PinCodeListener.
      String pinCode = call.argument("pinCode");
      LelinkSourceSDK.getInstance()
          .addPinCodeToLelinkServiceInfo(pinCode, PinCodeListener.INSTANCE);
    } else if (Intrinsics.areEqual("browseQR", call.method)) {
      String qr = call.argument("qr");
      LelinkSourceSDK.getInstance()
          .addQRCodeToLelinkServiceInfo(qr, QrCodeListener.INSTANCE);
    } else if (Intrinsics.areEqual("startBrowse", call.method)) {
      LelinkSourceSDK.getInstance().startBrowse();
    } else if (Intrinsics.areEqual("stopBrowse", call.method)) {
      LelinkSourceSDK.getInstance().stopBrowse();
    } else if (Intrinsics.areEqual("isMirroring", call.method)) {
      // The option is compared only when it is an Integer; any other type, or null, replies false.
      // For example a value of 11 replies true and 6 replies false.
      Object option = LelinkSourceSDK.getInstance().getOption(1048626);
      if ((option instanceof Integer)
          && (Intrinsics.areEqual(option, Integer.valueOf(5)) || Intrinsics.areEqual(option, Integer.valueOf(11)))) {
        reply = Boolean.TRUE; // 直接投屏中
      } else {
        reply = Boolean.FALSE; // 没投屏
      }
    } else if (Intrinsics.areEqual("startMirror", call.method)) {
      String name = call.argument("name");
      // A missing name skips the action without error, and Dart still gets the same empty-string
      // reply, so it cannot tell nothing was started.
      if (name != null) {
        LelinkHelper.Companion.getInstance().startMirror(name);
      }
    } else if (Intrinsics.areEqual("stopMirror", call.method)) {
      LelinkHelper.Companion.getInstance().stopMirror();
    } else if (Intrinsics.areEqual("connect", call.method)) {
      String name = call.argument("name");
      if (name != null) {
        LelinkHelper.Companion.getInstance().connectByName(name);
      }
    } else if (Intrinsics.areEqual("disconnect", call.method)) {
      String name = call.argument("name");
      if (name != null) {
        LelinkHelper.Companion.getInstance().disconnectByName(name);
      }
    } else if (Intrinsics.areEqual("startPlay", call.method)) {
      String name = call.argument("name");
      String path = call.argument("path");
      Integer type = call.argument("type");
      Boolean isLocal = call.argument("isLocal");
      SourceLog.i(TAG, "startPlay " + name + " " + type + " " + isLocal + " " + path);
      // All four arguments must be present; otherwise nothing plays and the empty-string reply is
      // still sent. type is unboxed to an int and isLocal to a boolean.
      if (name != null && path != null && type != null && isLocal != null) {
        LelinkHelper.Companion.getInstance().startPlay(name, path, type.intValue(), isLocal.booleanValue());
      }
    } else if (Intrinsics.areEqual("stopPlay", call.method)) {
      LelinkHelper.Companion.getInstance().stopPlayback();
    } else if (Intrinsics.areEqual("seekTo", call.method)) {
      Integer progress = call.argument("progress");
      if (progress != null) {
        LelinkHelper.Companion.getInstance().seek(progress.intValue());
      }
    } else if (Intrinsics.areEqual("castMicroApp", call.method)) {
      Integer type = call.argument("type");
      String microID = call.argument("microID");
      String loginInfo = call.argument("loginInfo");
      SourceLog.i(TAG, "castMicroApp " + type + " " + microID);
      MicroAppInfoBean microAppInfoBean = new MicroAppInfoBean();
      // Needs a connected sink. Without one nothing is cast and Dart gets the empty-string reply.
      LelinkServiceInfo info = LelinkHelper.Companion.getInstance().getSelectedService();
      if (info == null) {
        SourceLog.w(TAG, "castMicroApp ignore, not connect sink yet");
        result.success(reply);
        return;
      }
      // The sink's app id is stored in the bean as text.
      microAppInfoBean.appid = String.valueOf(info.getAppId());
      // type is checked only after a sink is found; a missing type then throws out of the handler,
      // so this call never gets a reply.
      if (type == null) {
        Intrinsics.throwNpe();
        throw null;
      }
      microAppInfoBean.type = type;
      microAppInfoBean.pluginUrl = microID;
      microAppInfoBean.loginInfos = loginInfo;
      LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
      lelinkPlayerInfo.setLelinkServiceInfo(info);
      lelinkPlayerInfo.setMicroAppInfoBean(microAppInfoBean);
      lelinkPlayerInfo.setType(105);
      // The reply below goes out right after the start request, not after the sink responds.
      LelinkSourceSDK.getInstance().startPlayMedia(lelinkPlayerInfo);
    } else if (Intrinsics.areEqual("sendMicroPass", call.method)) {
      // Any failure, including a null msg rejected by URLEncoder, is logged and the call still
      // replies with the empty string.
      try {
        Integer type = call.argument("type");
        String msg = call.argument("msg");
        JSONObject jsonObject = new JSONObject();
        // The message is URL-encoded as UTF-8 and wrapped as {"msg": ...}; for example "a b" is
        // sent as {"msg":"a+b"}.
        jsonObject.put("msg", URLEncoder.encode(msg, "utf-8"));
        LelinkSourceSDK.getInstance()
            .setOption(2097171, jsonObject.toString(), type);
      } catch (Exception ex) {
        SourceLog.w(TAG, ex);
      }
    } else if (Intrinsics.areEqual("stopMicroApp", call.method)) {
      // A missing type is handed to setOption as null.
      Integer type = call.argument("type");
      LelinkSourceSDK.getInstance()
          .setOption(2097172, type);
    } else {
      // "update" and unknown methods get no reply
      return;
    }
    result.success(reply);
  }

  public static final String getTAG() {
    return TAG;
  }

}
