/*
 * Drives MainActivity through the cast channel the way the Dart side would, and checks replies,
 * calls back on the flutter_method channel, toasts and log lines. start gives the SDK singleton
 * its receiver list before building the activity. It records each call back as the method name
 * plus its arguments sorted by key, so expected strings do not depend on map order. call builds an
 * argument map, clears both records, sends the call, and idles the main looper so posted work is
 * done before the test asserts.
 */
package com.elrotor.cast.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, from the Dart side of the channel through MainActivity to the cast SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
  /**
   * A JSON receiver list. The tests expect TV's two type names to reach Dart as [1,2] and Box's
   * single type as [3]; only TV has the pin and QR values that the resolve test looks up.
   */
  static final String NETWORK = "[{\"name\":\"TV\",\"types\":\"Lelink,DLNA\",\"appId\":7,\"pinCode\":\"1234\","
      + "\"qr\":\"qr-tv\",\"online\":true},{\"name\":\"Box\",\"types\":\"IM\",\"appId\":8,\"online\":true}]";
  private final List<String> heard = new ArrayList<>();
  private final List<Object> replies = new ArrayList<>();
  private DartExecutor dart;
  private LelinkSourceSDK sdk;

  @Before
  public void start() throws Exception {
    sdk = LelinkSourceSDK.getInstance();
    sdk.setReceivers(NETWORK);
    dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    // TreeMap sorts the argument keys, which gives stable text such as {extra=0, serviceInfo=...,
    // what=212000}.
    dart.setDartHandler("com.elrotor.cast.source/flutter_method", (call, result) -> heard.add(call.method
        + (call.arguments == null ? "" : " " + new java.util.TreeMap<>((Map<?, ?>) call.arguments))));
  }

  private Object call(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int index = 0; index < keyValues.length; index += 2) {
      // Arguments alternate key and value; an odd count would throw at index + 1.
      args.put((String) keyValues[index], keyValues[index + 1]);
    }
    replies.clear();
    heard.clear();
    // The send must report success, and any earlier replies and calls back are already cleared, so
    // each test sees only this call's effects.
    assertTrue(dart.dartSend("com.elrotor.cast.source/cast", new MethodCall(method, args), replies::add));
    shadowOf(Looper.getMainLooper()).idle();
    // "no reply" marks a call the app never answered; the last test uses it for update and for
    // unknown methods.
    return replies.isEmpty() ? "no reply" : replies.get(0);
  }

  private void browseAndConnectTv() {
    call("startBrowse");
    call("stopBrowse");
    call("connect", "name", "TV");
  }

  @Test
  public void startBindsTheSdkAndAttachesThePassThroughListener() {
    // Depends on the activity setup in start having already logged the bind result under this tag.
    assertTrue(ShadowLog.getLogsForTag("LelinkHelper").stream().anyMatch(l -> l.msg.equals("IBindSdkListener true")));
    assertEquals("vivo", call("getChannel"));
  }

  @Test
  public void testRepliesAndCallsDartBack() {
    assertEquals("test", call("test"));
    assertEquals(List.of("test"), replies);
    assertEquals(List.of("test {code=200, message=android 主动调用 flutter test 方法}"), heard);
  }

  @Test
  public void browseSendsChangedListsOnlyAndEmptyAsBrackets() throws Exception {
    // Trace: startBrowse with [] sends one notifyList with an empty list. Switching to NETWORK
    // while browsing sends the new list. A second startBrowse with the same list sends nothing.
    // After stopBrowse, a change back to [] also sends nothing.
    sdk.setReceivers("[]");
    assertEquals("", call("startBrowse"));
    assertEquals(List.of("notifyList {list=[]}"), heard);
    heard.clear();
    sdk.setReceivers(NETWORK);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("notifyList {list=[{\"name\":\"TV\",\"types\":[1,2]},{\"name\":\"Box\",\"types\":[3]}]}"),
        heard);
    call("startBrowse");
    assertEquals(List.of(), heard);
    call("stopBrowse");
    sdk.setReceivers("[]");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(), heard);
  }

  @Test
  public void pinCodeAndQrResolveOrToast() {
    call("browsePinCode", "pinCode", "1234");
    assertEquals(List.of("notifyPinCodeResolve {result=1, serviceInfo={\"name\":\"TV\",\"types\":[1,2]}}"), heard);
    call("browseQR", "qr", "qr-tv");
    assertEquals(List.of("notifyQRResolve {result=1, serviceInfo={\"name\":\"TV\",\"types\":[1,2]}}"), heard);
    call("browseQR", "qr", "nothing");
    assertEquals(List.of(), heard);
    assertEquals("解析失败", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void connectAndDisconnectByName() throws Exception {
    browseAndConnectTv();
    assertEquals(List.of("onConnect {serviceInfo={\"name\":\"TV\",\"types\":[1,2]}}"), heard);
    call("disconnect", "name", "TV");
    assertEquals(List.of("onDisconnect {extra=0, serviceInfo={\"name\":\"TV\",\"types\":[1,2]}, what=212000}"), heard);
    assertEquals("TV连接断开", ShadowToast.getTextOfLatestToast());
    // The replace matches only the final entry, so only Box goes offline. Connecting to it then
    // produces onDisconnect and a toast instead of onConnect.
    sdk.setReceivers(NETWORK.replace("true}]", "false}]"));
    call("connect", "name", "Box");
    assertEquals(List.of("onDisconnect {extra=212018, serviceInfo={\"name\":\"Box\",\"types\":[3]}, what=212010}"),
        heard);
    assertEquals("Box不在线", ShadowToast.getTextOfLatestToast());
    // Unknown names and a missing name both reply with an empty string and call nothing back.
    assertEquals("", call("connect", "name", "Nobody"));
    assertEquals(List.of(), heard);
    assertEquals("", call("connect"));
    assertEquals(List.of(), heard);
  }

  @Test
  public void disconnectTextsForEachCodePair() {
    IConnectListener listener = sdk.getConnectListener();
    LelinkServiceInfo tv = new LelinkServiceInfo("TV", "DLNA", 1);
    // Each pair is given straight to the connect listener and must produce the text at the same
    // index. The last pair checks the fallback text, which shows both codes.
    int[][] codes = {{212012, 0}, {212000, 212013}, {212000, 212014}, {212000, 212015}, {212000, 212018},
        {212000, 1}, {212010, 212018}, {212010, 1}, {5, 6}};
    String[] texts = {"TV等待用户确认", "TV连接被拒绝", "TV防骚扰响应超时", "TV已被加入投屏黑名单", "TV不在线", "TV连接断开",
        "TV不在线", "TV连接失败", "onDisconnect 5/6"};
    for (int index = 0; index < codes.length; index++) {
      listener.onDisconnect(tv, codes[index][0], codes[index][1]);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(texts[index], ShadowToast.getTextOfLatestToast());
    }
  }

  private String mirrorWith(long qualityLevel) {
    // Writes the four settings startMirror reads, under the plugin's flutter. prefix; autoBitrate
    // is true only for level 2.
    SourceApplication.getInstance().getSharedPreferences("FlutterSharedPreferences", 0).edit()
        .putBoolean("flutter.fullScreen", true).putBoolean("flutter.mirrorSound", true)
        .putBoolean("flutter.autoBitrate", qualityLevel == 2)
        .putLong("flutter.qualityLevel", qualityLevel).commit();
    // The app prints its mirror settings to System.out, so output is captured here and restored in
    // finally even if the call throws.
    PrintStream out = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    System.setOut(new PrintStream(shown, true));
    try {
      call("startMirror", "name", "TV");
    } finally {
      System.setOut(out);
    }
    return shown.toString().trim();
  }

  @Test
  public void mirrorMapsThePreferencesAndReportsItsState() {
    browseAndConnectTv();
    assertEquals(false, call("isMirroring"));
    // Worked mapping from the assertions: quality level 1 gives bitrate 4 and resolution 1, level
    // 2 gives 5 and 2, and level 7 gives 4 and 3.
    assertEquals("[receiver TV] mirrors screen mode 1, auto bitrate false, audio true, bitrate level 4, "
        + "resolution level 1", mirrorWith(1));
    assertEquals(List.of("onLoading", "onStart"), heard);
    assertEquals(true, call("isMirroring"));
    assertTrue(mirrorWith(2).endsWith("auto bitrate true, audio true, bitrate level 5, resolution level 2"));
    assertTrue(mirrorWith(7).endsWith("bitrate level 4, resolution level 3"));
    call("stopMirror");
    assertEquals(List.of("onStop"), heard);
    assertEquals(false, call("isMirroring"));
  }

  @Test
  public void playSeekAndStop() {
    browseAndConnectTv();
    // Without isLocal the call replies but starts nothing; with isLocal false the app reports
    // onLoading and then onStart.
    assertEquals("", call("startPlay", "name", "TV", "path", "http://a/b.mp4", "type", 102));
    assertEquals(List.of(), heard);
    call("startPlay", "name", "TV", "path", "http://a/b.mp4", "type", 102, "isLocal", false);
    assertEquals(List.of("onLoading", "onStart"), heard);
    call("seekTo", "progress", 30);
    assertEquals(List.of("onCompletion"), heard);
    call("stopPlay");
    assertEquals(List.of("onStop"), heard);
    call("disconnect", "name", "TV");
    call("startPlay", "name", "TV", "path", "http://a/b.mp4", "type", 102, "isLocal", false);
    // Once TV is disconnected, the same play request produces onError instead of starting.
    assertEquals(List.of("onError {data=210001, what=210000}"), heard);
  }

  @Test
  public void microAppPassThroughAndStop() {
    call("disconnect", "name", "TV");
    // Before any connection, castMicroApp replies but calls nothing back.
    assertEquals("", call("castMicroApp", "type", 1, "microID", "http://app", "loginInfo", "{}"));
    assertEquals(List.of(), heard);
    browseAndConnectTv();
    assertEquals("", call("castMicroApp", "type", 1, "microID", "http://app", "loginInfo", "{}"));
    assertEquals(List.of("onLoading", "onStart"), heard);
    // The message contains +, &, % and non-ASCII text, and it must come back to Dart unchanged.
    call("sendMicroPass", "type", 1, "msg", "a+b&c 100% 好");
    assertEquals(List.of("onPassCallback {msg=a+b&c 100% 好}"), heard);
    // the micro app answers a message that is not URL-encoded
    heard.clear();
    sdk.setOption(2097171, "{\"msg\":\"100%\"}", 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(), heard);
    call("stopMicroApp", "type", 1);
    assertEquals(List.of("onStop"), heard);
    // After stopMicroApp, sending a message calls nothing back.
    call("sendMicroPass", "type", 1, "msg", "gone");
    assertEquals(List.of(), heard);
  }

  @Test
  public void playerEventsAreRelayedNewestOnlyPerKind() {
    // All events are queued before the looper idles, so only the newest of each kind reaches Dart:
    // the second volume and the second position win. onInfo with an int and onInfo with a String
    // count as separate kinds, onInfo1 and onInfo2, and the null string arrives as empty data.
    ILelinkPlayerListener player = sdk.getPlayListener();
    heard.clear();
    player.onVolumeChanged(0.25f);
    player.onVolumeChanged(0.5f);
    player.onPositionUpdate(100, 10);
    player.onPositionUpdate(100, 20);
    player.onInfo(1, 2);
    player.onInfo(3, (String) null);
    player.onError(4, 5);
    player.onPause();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("onVolumeChanged {percent=0.5}", "onPositionUpdate {duration=100, position=20}",
        "onInfo1 {extra=2, what=1}", "onInfo2 {data=, what=3}", "onError {data=5, what=4}", "onPause"), heard);
  }

  @Test
  public void updateAndUnknownMethodsGetNoReply() {
    assertEquals("no reply", call("update"));
    assertEquals("no reply", call("whatever"));
  }
}
