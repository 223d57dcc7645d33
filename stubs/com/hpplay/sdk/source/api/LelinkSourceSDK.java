// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here). The
// receivers on the stand-in network come from receivers.json beside this file, or from
// setReceivers; each answers from what it is given and prints one line of what it now shows.
// Listeners are called on the caller's thread.
package com.hpplay.sdk.source.api;

import android.content.Context;

import com.hpplay.sdk.source.bean.MicroAppInfoBean;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LelinkSourceSDK {
  /** The stand-in's own codes for a receiver asked to play while not connected. */
  public static final int ERROR_NOT_CONNECTED = 210000;
  public static final int ERROR_NOT_CONNECTED_EXTRA = 210001;
  private static final int OPTION_MIRROR_STATE = 1048626;
  private static final int OPTION_SCREEN_MODE = 1048592;
  private static final int OPTION_AUTO_BITRATE = 1048625;
  private static final int OPTION_PASS_MICRO_APP = 2097171;
  private static final int OPTION_STOP_MICRO_APP = 2097172;
  private static final int TYPE_MICRO_APP = 105;

  private static final LelinkSourceSDK INSTANCE = new LelinkSourceSDK();

  private final List<Receiver> receivers = new ArrayList<>();
  private final Set<String> connected = new HashSet<>();
  private IBindSdkListener bindSdkListener;
  private IBrowseListener browseListener;
  private IConnectListener connectListener;
  private ILelinkPlayerListener playerListener;
  private IRelevantInfoListener passThroughListener;
  private Context context;
  private boolean browsing;
  private LelinkServiceInfo mirroring;
  private MicroAppInfoBean microApp;

  private static final class Receiver {
    final LelinkServiceInfo info;
    final String pinCode;
    final String qr;
    final boolean online;

    Receiver(JSONObject json) {
      info = new LelinkServiceInfo(json.optString("name"), json.optString("types"), json.optInt("appId"));
      pinCode = json.optString("pinCode");
      qr = json.optString("qr");
      online = json.optBoolean("online");
    }
  }

  private LelinkSourceSDK() {
    try (InputStream in = LelinkSourceSDK.class.getResourceAsStream("receivers.json")) {
      setReceivers(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    } catch (Exception e) {
      throw new IllegalStateException("receivers.json", e);
    }
  }

  public static LelinkSourceSDK getInstance() {
    return INSTANCE;
  }

  /** Puts the receivers of a JSON array, as in receivers.json, on the stand-in network. */
  public synchronized void setReceivers(String json) throws Exception {
    JSONArray array = new JSONArray(json);
    receivers.clear();
    for (int index = 0; index < array.length(); index++) {
      receivers.add(new Receiver(array.getJSONObject(index)));
    }
    if (browsing) {
      report();
    }
  }

  /** The player listener, through which a test plays the receiver's own reports. */
  public ILelinkPlayerListener getPlayListener() {
    return playerListener;
  }

  /** The connect listener, through which a test plays the receiver's own disconnect reasons. */
  public IConnectListener getConnectListener() {
    return connectListener;
  }

  public LelinkSourceSDK setBindSdkListener(IBindSdkListener listener) {
    bindSdkListener = listener;
    return this;
  }

  public LelinkSourceSDK setBrowseResultListener(IBrowseListener listener) {
    browseListener = listener;
    return this;
  }

  public LelinkSourceSDK setConnectListener(IConnectListener listener) {
    connectListener = listener;
    return this;
  }

  public LelinkSourceSDK setPlayListener(ILelinkPlayerListener listener) {
    playerListener = listener;
    return this;
  }

  public LelinkSourceSDK setSdkInitInfo(Context context, String appId, String appSecret) {
    this.context = context;
    return this;
  }

  public void setPassThroughListener(IRelevantInfoListener listener) {
    passThroughListener = listener;
  }

  /** Bound once the init info is set. */
  public void bindSdk() {
    if (bindSdkListener != null) {
      bindSdkListener.onBindCallback(context != null);
    }
  }

  /** Reports the online receivers now, and again whenever they change until stopBrowse. */
  public synchronized void startBrowse() {
    browsing = true;
    report();
  }

  private void report() {
    List<LelinkServiceInfo> online = new ArrayList<>();
    for (Receiver receiver : receivers) {
      if (receiver.online) {
        online.add(receiver.info);
      }
    }
    if (browseListener != null) {
      browseListener.onBrowse(1, online);
    }
  }

  public synchronized void stopBrowse() {
    browsing = false;
  }

  public void addPinCodeToLelinkServiceInfo(String pinCode, IServiceInfoParseListener listener) {
    parse(pinCode, true, listener);
  }

  public void addQRCodeToLelinkServiceInfo(String qr, IServiceInfoParseListener listener) {
    parse(qr, false, listener);
  }

  private synchronized void parse(String code, boolean isPinCode, IServiceInfoParseListener listener) {
    for (Receiver receiver : receivers) {
      if (code != null && code.equals(isPinCode ? receiver.pinCode : receiver.qr)) {
        listener.onParseResult(1, receiver.info);
        return;
      }
    }
    listener.onParseResult(0, null);
  }

  public synchronized void connect(LelinkServiceInfo info) {
    Receiver receiver = find(info);
    if (receiver != null && receiver.online) {
      connected.add(info.getName());
      connectListener.onConnect(info, 1);
    } else {
      connectListener.onDisconnect(info, 212010, 212018);
    }
  }

  public synchronized void disconnect(LelinkServiceInfo info) {
    connected.remove(info.getName());
    if (mirroring != null && mirroring.getName().equals(info.getName())) {
      mirroring = null;
    }
    connectListener.onDisconnect(info, 212000, 0);
  }

  public void startPlayMediaImmed(LelinkServiceInfo info, String url, int type, boolean isPic) {
    show(info, "plays " + url + " type " + type + (isPic ? " (picture)" : ""));
  }

  /** Type 105 starts the player info's micro app; the app plays nothing else this way. */
  public void startPlayMedia(LelinkPlayerInfo playerInfo) {
    MicroAppInfoBean bean = playerInfo.getMicroAppInfoBean();
    if (playerInfo.getType() == TYPE_MICRO_APP && bean != null && show(playerInfo.getLelinkServiceInfo(),
        "runs micro app appid " + bean.appid + " type " + bean.type + " url " + bean.pluginUrl)) {
      microApp = bean;
    }
  }

  public void startMirror(LelinkPlayerInfo playerInfo) {
    LelinkServiceInfo info = playerInfo.getLelinkServiceInfo();
    if (show(info, "mirrors screen mode " + playerInfo.getOption(OPTION_SCREEN_MODE)
        + ", auto bitrate " + playerInfo.getOption(OPTION_AUTO_BITRATE)
        + ", audio " + playerInfo.isMirrorAudioEnable()
        + ", bitrate level " + playerInfo.getBitRateLevel()
        + ", resolution level " + playerInfo.getResolutionLevel())) {
      mirroring = info;
    }
  }

  /** A connected receiver starts showing and reports loading, then start; others an error. */
  private synchronized boolean show(LelinkServiceInfo info, String what) {
    if (info == null || !connected.contains(info.getName())) {
      playerListener.onError(ERROR_NOT_CONNECTED, ERROR_NOT_CONNECTED_EXTRA);
      return false;
    }
    playerListener.onLoading();
    System.out.println("[receiver " + info.getName() + "] " + what);
    playerListener.onStart();
    return true;
  }

  public synchronized void stopPlay() {
    mirroring = null;
    playerListener.onStop();
  }

  public void seekTo(int position) {
    playerListener.onSeekComplete(position);
  }

  /** 1048626: the mirror state, 5 while mirroring to a receiver, else 0. */
  public synchronized Object getOption(int option) {
    if (option == OPTION_MIRROR_STATE) {
      return mirroring != null ? 5 : 0;
    }
    return null;
  }

  /**
   * 2097171 (json, type): the running micro app answers the message it was sent through the
   * pass-through listener as info type 34; 2097172 (type): the micro app stops.
   */
  public synchronized void setOption(int option, Object... values) {
    if (option == OPTION_PASS_MICRO_APP && microApp != null && passThroughListener != null) {
      try {
        String msg = new JSONObject(String.valueOf(values[0])).getString("msg");
        JSONObject content = new JSONObject().put("msg", msg);
        passThroughListener.onReverseInfoResult(34, new JSONObject().put("content", content).toString());
      } catch (Exception e) {
        passThroughListener.onResult(e.toString());
      }
    } else if (option == OPTION_STOP_MICRO_APP && microApp != null) {
      microApp = null;
      playerListener.onStop();
    }
  }

  private Receiver find(LelinkServiceInfo info) {
    for (Receiver receiver : receivers) {
      if (receiver.info.getName().equals(info.getName())) {
        return receiver;
      }
    }
    return null;
  }
}
