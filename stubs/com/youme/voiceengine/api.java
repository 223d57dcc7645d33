// Stand-in for the cloud voice/video engine and its room server, both in this process (not rebuilt
// here). init reports INIT_OK (event 0), a join JOIN_OK (event 2); peerJoin and peerLeave play a
// peer that enters or leaves the room. Every frame and audio block sent in is kept, in order, and
// video frames reach the frame callback while raw frame callbacks are on. Setters are kept in
// settings(). Events are reported on the caller's thread.
package com.youme.voiceengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class api {
  public static final int EVENT_INIT_OK = 0;
  public static final int EVENT_JOIN_OK = 2;
  public static final int ERROR_ALREADY_INIT = -7;

  private static final Map<String, Object> settings = new HashMap<>();
  private static final List<Sent> received = new ArrayList<>();
  private static m callback;
  private static VideoFrameCallback frameCallback;
  private static boolean initialised;
  private static String userId;
  private static String room;

  /** One block the engine was sent. */
  public static final class Sent {
    public final String kind;
    public final byte[] data;
    public final int width;
    public final int height;
    public final int format;
    public final long timestamp;

    Sent(String kind, byte[] data, int length, int width, int height, int format, long timestamp) {
      this.kind = kind;
      this.data = data == null ? null : Arrays.copyOf(data, length);
      this.width = width;
      this.height = height;
      this.format = format;
      this.timestamp = timestamp;
    }

    @Override
    public String toString() {
      return kind + " format " + format + " " + (data == null ? 0 : data.length) + " bytes " + width + "x"
          + height + " at " + timestamp;
    }
  }

  private api() {
  }

  static synchronized void set(String name, Object value) {
    settings.put(name, value);
  }

  public static synchronized Map<String, Object> settings() {
    return new HashMap<>(settings);
  }

  public static synchronized List<Sent> received() {
    return Collections.unmodifiableList(new ArrayList<>(received));
  }

  public static void setLogLevel(int consoleLevel, int fileLevel) {
    set("setLogLevel", consoleLevel);
  }

  public static synchronized void a(m engineCallback) {
    callback = engineCallback;
  }

  public static synchronized void a(VideoFrameCallback videoFrameCallback) {
    frameCallback = videoFrameCallback;
  }

  /** 0 and INIT_OK on the first call, -7 while already initialised. */
  public static int init(String appKey, String appSecret, int region, String regionExt) {
    m target;
    synchronized (api.class) {
      if (initialised) {
        return ERROR_ALREADY_INIT;
      }
      initialised = true;
      target = callback;
    }
    if (target != null) {
      target.onEvent(EVENT_INIT_OK, 0, "", null);
    }
    return 0;
  }

  /** Leaves the room and forgets the settings of the session. */
  public static synchronized void unInit() {
    initialised = false;
    room = null;
    settings.clear();
  }

  public static void joinChannelSingleMode(String user, String roomId, int role, boolean autoRecv) {
    m target;
    synchronized (api.class) {
      userId = user;
      room = roomId;
      target = callback;
    }
    if (target != null) {
      target.onEvent(EVENT_JOIN_OK, 0, roomId, null);
    }
  }

  public static synchronized void leaveChannelAll() {
    room = null;
  }

  /** A peer enters the joined room; false when no room is joined. */
  public static boolean peerJoin(String peer) {
    return memberChange(peer, true);
  }

  /** A peer leaves the joined room; false when no room is joined. */
  public static boolean peerLeave(String peer) {
    return memberChange(peer, false);
  }

  private static boolean memberChange(String peer, boolean present) {
    m target;
    String roomId;
    synchronized (api.class) {
      target = callback;
      roomId = room;
    }
    if (roomId == null || target == null) {
      return false;
    }
    target.onMemberChange(roomId, new g_2[] {new g_2(present)}, true);
    return true;
  }

  public static void setSpeakerMute(boolean mute) {
    set("setSpeakerMute", mute);
  }

  /** Asked for after a join; the stand-in notes the call. */
  public static void a() {
    set("a", true);
  }

  /** Masks or unmasks the video of a user. */
  public static void a(String user, boolean mask) {
    set("mask " + user, mask);
  }

  public static void setTCPMode(boolean tcp) {
    set("setTCPMode", tcp);
  }

  public static void setAutoSendStatus(boolean auto) {
    set("setAutoSendStatus", auto);
  }

  public static void setVBR(boolean vbr) {
    set("setVBR", vbr);
  }

  public static void setVideoFrameRawCbEnabled(boolean enabled) {
    set("setVideoFrameRawCbEnabled", enabled);
  }

  public static void setVideoFps(int fps) {
    set("setVideoFps", fps);
  }

  public static void setVideoFpsForShare(int fps) {
    set("setVideoFpsForShare", fps);
  }

  public static void setVideoNetResolution(int width, int height) {
    set("setVideoNetResolution", width + "x" + height);
  }

  public static void setVideoNetResolutionForShare(int width, int height) {
    set("setVideoNetResolutionForShare", width + "x" + height);
  }

  public static void setVideoCodeBitrateForShare(int max, int min) {
    set("setVideoCodeBitrateForShare", max + "/" + min);
  }

  public static void setForceDisableAEC(boolean disable) {
    set("setForceDisableAEC", disable);
  }

  public static void setForceDisableAGC(boolean disable) {
    set("setForceDisableAGC", disable);
  }

  public static void setExternalInputMode(boolean external) {
    set("setExternalInputMode", external);
  }

  public static void setExternalInputSampleRate(int inputRate, int mixRate) {
    set("setExternalInputSampleRate", inputRate);
  }

  /** Audio of the given channel. */
  public static void a(byte[] data, int length, long timestamp, int channel, boolean interleaved) {
    keep(new Sent("audio", data, length, 0, 0, channel, timestamp));
  }

  /** A video frame of the given format (10 H.264, 11 RGB). */
  public static void a(byte[] data, int length, int width, int height, int format, int channel, int rotate,
      long timestamp) {
    frame(new Sent("video", data, length, width, height, format, timestamp));
  }

  /** A shared RGB frame. */
  public static void b(byte[] data, int length, int width, int height, int format, int channel, int rotate,
      long timestamp) {
    frame(new Sent("share", data, length, width, height, format, timestamp));
  }

  /** A frame held in a GL texture; it carries no bytes. */
  public static void a(int textureId, float[] matrix, int width, int height, int format, int channel,
      int timestamp, int rotate) {
    frame(new Sent("texture " + textureId, null, 0, width, height, format, timestamp));
  }

  private static synchronized void keep(Sent sent) {
    received.add(sent);
  }

  private static void frame(Sent sent) {
    keep(sent);
    VideoFrameCallback target;
    String user;
    synchronized (api.class) {
      target = Boolean.TRUE.equals(settings.get("setVideoFrameRawCbEnabled")) ? frameCallback : null;
      user = userId;
    }
    if (target != null) {
      target.onVideoFrameCallback(user, sent.data, sent.data == null ? 0 : sent.data.length, sent.width,
          sent.height, sent.format, sent.timestamp);
    }
  }
}
