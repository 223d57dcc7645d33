/*
 * Process-wide singleton that drives the voice/video engine for cloud mirroring, as either the
 * receiving side (initSink) or the sending side (initSource). Callers pick a side first, then call
 * login, which stores the room config and calls api.init. The room is then joined through the
 * chosen YimClient: at once when init returns -7, otherwise later from the engine's INIT_OK event.
 * Outcomes reach one OnCloudMirrorListener as EVENT_LOGIN, EVENT_JOIN_ROOM and EVENT_QUIT
 * callbacks, and stop or release cancel any pending join timeout. The send methods push audio,
 * RGB, texture and H.264 data into the engine, caching the H.264 SPS frame so it is sent again
 * ahead of each later key frame.
 */
package com.hpplay.sdk.source.cloud.mirror.youme;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.log.LeLog;
import com.hpplay.sdk.source.api.MirrorFrameCallback;
import com.hpplay.sdk.source.log.SourceLog;
import com.youme.voiceengine.NativeEngine;
import com.youme.voiceengine.api;
import com.youme.voiceengine.g_2;
import com.youme.voiceengine.m;
import com.youme.voiceengine.o.a_2;

import java.nio.ByteBuffer;

public class CloudMirrorImpl {
    /**
     * Delay in milliseconds (15 000) between a JOIN_OK event and the timeout report posted to
     * mHandler.
     */
    private static final int DELAY_JOIN_ROOM_CHECK = 15 * 1000; // 检查Join Room 超时15秒
    private static final int WHAT_JOIN_ROOM_CHECK = 1; // 检查事件

    //release
    public static final String APPKEY_RELEASE = "YOUR_YOUME_APP_KEY_RELEASE";
    public static final String APPSECRET_RELEASE = "YOUR_YOUME_APP_SECRET_RELEASE";

    //debug
    public static final String APPKEY_DEBUG = "YOUR_YOUME_APP_KEY_DEBUG";
    public static final String APPSECRET_DEBUG = "YOUR_YOUME_APP_SECRET_DEBUG";

    //develop
    public static final String APPKEY_DEVELOP = "YOUR_YOUME_APP_KEY_DEVELOP";
    public static final String APPSECRET_DEVELOP = "YOUR_YOUME_APP_SECRET_DEVELOP";

    private static final String TAG = "Yim_CloudMirrorImpl";

    /**
     * Created lazily by getInstance under the class lock; every field below is shared by all
     * callers of the one instance.
     */
    private static CloudMirrorImpl mInstance;

    /**
     * Set by login and cleared by resetData (stop, release); engine events that arrive while it is
     * null or lacks a room or user ID are ignored through checkConfigBean.
     */
    private YimConfigBean mConfigBean;

    /**
     * SinkClient or SourceClient, replaced on each initSink/initSource call. login refuses to run
     * while it is null, and resetScreenSize and setVideoFrameCallback call it without a null
     * check, so one of the init methods must come first.
     */
    private YimClient mYimClient;

    /**
     * Frame counter shared by sendRGBData and sendCameraRGBData, so together they log only when
     * the combined count reaches a multiple of 100.
     */
    private long mLogCount = 0;

    /**
     * Call counter for sendAudio; with post-increment, calls 1, 101, 201 and so on (counts 0, 100,
     * 200) are logged.
     */
    private long mAudioLogCount = 0;

    /**
     * True only between an INIT_OK event and an INIT_FAILED event or release; stop leaves
     * channels, and release uninitialises the engine, only while it is true.
     */
    private boolean isInitOK;

    /**
     * Copy of the last buffer whose NAL type was SPS; resetData does not clear it, so it carries
     * over into later sessions until a new SPS frame replaces it.
     */
    private byte[] mSpspps;

    private OnCloudMirrorListener mCloudMirrorListener;

    private Context mContext;

    /**
     * Key and secret passed to api.init in login; they start as the release pair and nothing in
     * this class changes them.
     */
    private String mYimKey = APPKEY_RELEASE;
    private String mYimSecret = APPSECRET_RELEASE;

    /**
     * Bound to the main looper, so the join-timeout check runs on the main thread whichever thread
     * posted or cancelled it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // This message is posted after join-OK and cancelled when a present member is
            // reported, or by stop and release. If it fires, the listener gets JOIN_ROOM_FAILED even though join success
            // was already reported.
            if (msg.what == WHAT_JOIN_ROOM_CHECK) {
                SourceLog.w(TAG, "WHAT_JOIN_ROOM_CHECK");
                if (mCloudMirrorListener != null) {
                    mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_JOIN_ROOM, OnCloudMirrorListener.JOIN_ROOM_FAILED);
                }
            }
            // Returning false lets Handler.handleMessage run as well; this Handler does not
            // override it.
            return false;
        }
    });

    /**
     * Engine callback object passed to the engine in initSDK; only event codes 0 to 3 and member
     * changes are acted on, and the other callbacks are empty.
     */
    private m mYouMeCallBackInterface = new m() {

        @Override
        public void onEvent(int event, int error, String roomid, Object param) {
            // Every event is logged with its name from getEventDes before dispatch, including
            // codes this switch ignores.
            SourceLog.i(TAG, "event:" + getEventDes(event) + ", error:" + error + ", room:" + roomid + ",param:" + param);
            switch (event) {
                case 2: // YOUME_EVENT_JOIN_OK
                    if (mCloudMirrorListener != null) {
                        mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_JOIN_ROOM, OnCloudMirrorListener.JOIN_ROOM_SUCCESS);
                    }
                    // Any pending check is removed first, so a repeated JOIN_OK restarts the 15
                    // second window instead of queuing a second timeout.
                    mHandler.removeMessages(WHAT_JOIN_ROOM_CHECK);
                    mHandler.sendEmptyMessageDelayed(WHAT_JOIN_ROOM_CHECK, DELAY_JOIN_ROOM_CHECK);
                    // The speaker is unmuted on each successful join.
                    api.setSpeakerMute(false);
                    api.a();
                    break;
                case 3: // YOUME_EVENT_JOIN_FAILED
                    if (mCloudMirrorListener != null) {
                        // Unlike the timeout path, this failure carries the engine error code as a
                        // third argument.
                        mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_JOIN_ROOM, OnCloudMirrorListener.JOIN_ROOM_FAILED, error);
                    }
                    break;
                case 0: // YOUME_EVENT_INIT_OK
                    // Marks the engine as usable; stop and release rely on this flag before
                    // calling into it.
                    isInitOK = true;

                    SourceLog.i(TAG, "init ok start join to room ");
                    if (mCloudMirrorListener != null) {
                        // The client kind comes from instanceof: a SinkClient reports CLIENT_SINK,
                        // and any other client, including none, reports CLIENT_SOURCE.
                        if (mYimClient instanceof SinkClient) {
                            mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_LOGIN,
                                    OnCloudMirrorListener.LOGIN_SUCCESS, OnCloudMirrorListener.CLIENT_SINK);
                        } else {
                            mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_LOGIN,
                                    OnCloudMirrorListener.LOGIN_SUCCESS, OnCloudMirrorListener.CLIENT_SOURCE);
                        }
                    }

                    // When api.init did not return -7, the join waits for this asynchronous init.
                    // If stop or release cleared the config in the meantime, no join happens. The
                    // config's ip and port are handed to joinRoom.
                    if (checkConfigBean()) {
                        mYimClient.config(mConfigBean);
                        mYimClient.joinRoom(mContext, mConfigBean.ip, mConfigBean.port);
                    }
                    break;
                case 1: // YOUME_EVENT_INIT_FAILED
                    // A failed init leaves isInitOK false, so a later stop or release skips the
                    // engine calls.
                    isInitOK = false;
                    SourceLog.w(TAG, "init failed");
                    if (mCloudMirrorListener != null) {
                        if (mYimClient instanceof SinkClient) {
                            mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_LOGIN,
                                    OnCloudMirrorListener.LOGIN_FAILED, OnCloudMirrorListener.CLIENT_SINK);
                        } else {
                            mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_LOGIN,
                                    OnCloudMirrorListener.LOGIN_FAILED, OnCloudMirrorListener.CLIENT_SOURCE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMemberChange(String roomId, g_2[] members, boolean isUpdate) {
            // After resetData the config is null, so member updates for a stopped session are
            // dropped.
            if (members == null || !checkConfigBean()) {
                return;
            }
            // Only the first array entry is examined, and an empty array changes nothing. When its
            // flag a is false and isUpdate is set, the listener gets EVENT_QUIT with
            // QUIT_MEMBER_CHANGE; a false flag without isUpdate does nothing. When the flag is
            // true, the pending join timeout is cancelled.
            if (members.length > 0 && !members[0].a) { // 消失一个用户
                if (isUpdate) {
                    if (mCloudMirrorListener != null) {
                        mCloudMirrorListener.onEventCallback(OnCloudMirrorListener.EVENT_QUIT, OnCloudMirrorListener.QUIT_MEMBER_CHANGE);
                    }
                }
            } else if (members.length > 0 && members[0].a) {
                mHandler.removeMessages(WHAT_JOIN_ROOM_CHECK);
            }
        }

        @Override
        public void onAVStatistic(int type, String userId, int value) {
        }

        @Override
        public void onAVStatisticNew(int type, String userId, int value, String param) {

        }

        @Override
        public void onBroadcast(int broadcastType, String fromUsername, String roomId, String content, String bodyBinary) {

        }

        @Override
        public void onTranslateTextComplete(int errorCode, int requestId, String text, int srcLang, int destLang) {
        }

        @Override
        public void onRequestRestAPI(int requestId, int errorCode, String query, String result) {
        }

        // Used only for logging; a code without a name, such as 15 or 49, comes back as its
        // decimal string, so 15 gives "15".
        private String getEventDes(int event) {
            switch (event) {
                case 0:
                    return "YOUME_EVENT_INIT_OK";
                case 1:
                    return "YOUME_EVENT_INIT_FAILED";
                case 2:
                    return "YOUME_EVENT_JOIN_OK";
                case 3:
                    return "YOUME_EVENT_JOIN_FAILED";
                case 4:
                    return "YOUME_EVENT_LEAVED_ONE";
                case 5:
                    return "YOUME_EVENT_LEAVED_ALL";
                case 6:
                    return "YOUME_EVENT_PAUSED";
                case 7:
                    return "YOUME_EVENT_RESUMED";
                case 8:
                    return "YOUME_EVENT_SPEAK_SUCCESS";
                case 9:
                    return "YOUME_EVENT_SPEAK_FAILED";
                case 10:
                    return "YOUME_EVENT_RECONNECTING";
                case 11:
                    return "YOUME_EVENT_RECONNECTED";
                case 12:
                    return "YOUME_EVENT_REC_PERMISSION_STATUS";
                case 13:
                    return "YOUME_EVENT_BGM_STOPPED";
                case 14:
                    return "YOUME_EVENT_BGM_FAILED";
                case 16:
                    return "YOUME_EVENT_OTHERS_MIC_ON";
                case 17:
                    return "YOUME_EVENT_OTHERS_MIC_OFF";
                case 18:
                    return "YOUME_EVENT_OTHERS_SPEAKER_ON";
                case 19:
                    return "YOUME_EVENT_OTHERS_SPEAKER_OFF";
                case 20:
                    return "YOUME_EVENT_OTHERS_VOICE_ON";
                case 21:
                    return "YOUME_EVENT_OTHERS_VOICE_OFF";
                case 22:
                    return "YOUME_EVENT_MY_MIC_LEVEL";
                case 23:
                    return "YOUME_EVENT_MIC_CTR_ON";
                case 24:
                    return "YOUME_EVENT_MIC_CTR_OFF";
                case 25:
                    return "YOUME_EVENT_SPEAKER_CTR_ON";
                case 26:
                    return "YOUME_EVENT_SPEAKER_CTR_OFF";
                case 27:
                    return "YOUME_EVENT_LISTEN_OTHER_ON";
                case 28:
                    return "YOUME_EVENT_LISTEN_OTHER_OFF";
                case 29:
                    return "YOUME_EVENT_LOCAL_MIC_ON";
                case 30:
                    return "YOUME_EVENT_LOCAL_MIC_OFF";
                case 31:
                    return "YOUME_EVENT_LOCAL_SPEAKER_ON";
                case 32:
                    return "YOUME_EVENT_LOCAL_SPEAKER_OFF";
                case 33:
                    return "YOUME_EVENT_GRABMIC_START_OK";
                case 34:
                    return "YOUME_EVENT_GRABMIC_START_FAILED";
                case 35:
                    return "YOUME_EVENT_GRABMIC_STOP_OK";
                case 36:
                    return "YOUME_EVENT_GRABMIC_STOP_FAILED";
                case 37:
                    return "YOUME_EVENT_GRABMIC_REQUEST_OK";
                case 38:
                    return "YOUME_EVENT_GRABMIC_REQUEST_FAILED";
                case 39:
                    return "YOUME_EVENT_GRABMIC_REQUEST_WAIT";
                case 40:
                    return "YOUME_EVENT_GRABMIC_RELEASE_OK";
                case 41:
                    return "YOUME_EVENT_GRABMIC_RELEASE_FAILED";
                case 42:
                    return "YOUME_EVENT_GRABMIC_ENDMIC";
                case 43:
                    return "YOUME_EVENT_GRABMIC_NOTIFY_START";
                case 44:
                    return "YOUME_EVENT_GRABMIC_NOTIFY_STOP";
                case 45:
                    return "YOUME_EVENT_GRABMIC_NOTIFY_HASMIC";
                case 46:
                    return "YOUME_EVENT_GRABMIC_NOTIFY_NOMIC";
                case 47:
                    return "YOUME_EVENT_INVITEMIC_SETOPT_OK";
                case 48:
                    return "YOUME_EVENT_INVITEMIC_SETOPT_FAILED";
                case 77:
                    return "YOUME_EVENT_AUDIO_ROUTE_CHANGE";
                case 221:
                    return "YOUME_EVENT_LOCAL_SHARE_INPUT_START";
                default:
                    return "" + event;
            }
        }
    };

    /**
     * Valid means a config is present with a non-empty roomID and userID; ip, port and the other
     * fields are not checked.
     */
    private boolean checkConfigBean() {
        if (mConfigBean == null ||
                TextUtils.isEmpty(mConfigBean.roomID) ||
                TextUtils.isEmpty(mConfigBean.userID)) {
            SourceLog.w(TAG, "checkConfigBean,false");
            return false;
        }
        return true;
    }

    private CloudMirrorImpl() {
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance.
     */
    public static CloudMirrorImpl getInstance() {
        synchronized (CloudMirrorImpl.class) {
            if (mInstance == null) {
                mInstance = new CloudMirrorImpl();
            }
        }
        return mInstance;
    }

    /**
     * Prepares the engine and passes it the event callback, but does not initialise it; api.init
     * runs in login.
     */
    private void initSDK(Context context) {
        a_2.a(context);
        NativeEngine.setServerMode(0);
        api.setLogLevel(40, 40);
        api.a(mYouMeCallBackInterface);
        SourceLog.w(TAG, "initSDK key:" + mYimKey);
    }

    /**
     * With the config gone, a late INIT_OK skips the join and member callbacks are ignored;
     * removing the message stops a pending join timeout from firing after teardown.
     */
    private void resetData() {
        mConfigBean = null;
        mHandler.removeMessages(WHAT_JOIN_ROOM_CHECK);
    }

    /**
     * Selects the receiving side and must run before login, which otherwise returns false. A fresh
     * SinkClient replaces any earlier client, and the engine setup in initSDK runs again.
     */
    public void initSink(Context context) {
        mContext = context;
        mYimClient = new SinkClient();
        initSDK(mContext);
    }

    /**
     * Same as initSink but with a SourceClient, whose joinRoom also sets up external audio input
     * and the sharing resolution.
     */
    public void initSource(Context context) {
        mContext = context;
        mYimClient = new SourceClient();
        initSDK(mContext);
    }

    /**
     * 屏蔽或恢复指定用户的视频
     *
     * @param userid
     * @param mask
     */
    public void maskVideoByUserId(String userid, boolean mask) {
        api.a(userid, mask);
    }

    /**
     * Stores the config and starts engine init. A true return only means the request went out. If
     * api.init returns 0, for example, the join happens later from INIT_OK; if it returns -7, the
     * join happens here at once. Any other return value also yields true, and the outcome arrives
     * through the listener.
     */
    public boolean login(YimConfigBean configBean) {
        mConfigBean = configBean;
        // The config is stored before it is validated, so an invalid config still replaces the
        // previous one.
        if (!checkConfigBean() || mYimClient == null) {
            LeLog.w(TAG, "login,value is invalid");
            return false;
        }
        if (configBean.sampleRate > 0) {
            mConfigBean.sampleRate = configBean.sampleRate;
        }
        SourceLog.i(TAG, "login params: roomID/userID/sampleRate" + configBean.roomID + "/" + configBean.userID + "/" + configBean.sampleRate);
        int result = api.init(mYimKey, mYimSecret, 0, "");
        // -7: engine already initialized, join the room directly
        if (result == -7) {
            if (!checkConfigBean()) {
                return false;
            }
            mYimClient.config(mConfigBean);
            mYimClient.joinRoom(mContext, configBean.ip, configBean.port);
        }
        return true;
    }

    /**
     * Leaves all channels while the engine is marked initialised, then clears the config and the
     * timer; isInitOK is left unchanged. Only Error subclasses thrown by the engine call are
     * caught and logged; an Exception would propagate and skip resetData.
     */
    public void stop() {
        SourceLog.i(TAG, "stop");
        try {
            if (isInitOK) {
                api.leaveChannelAll();
            }
        } catch (Error e) {
            SourceLog.w(TAG, e);
        }
        resetData();
    }

    /**
     * Clears isInitOK before tearing down, so a second call only repeats resetData.
     */
    public void release() {
        if (isInitOK) {
            isInitOK = false;
            SourceLog.i(TAG, "release");
            a_2.a();
            api.unInit();
        }
        resetData();
    }

    public boolean isInitOK() {
        return isInitOK;
    }

    /**
     * Applies a new capture size: the client stores it for its next joinRoom (SinkClient ignores
     * it), and the engine's share resolution changes right away.
     */
    public void resetScreenSize(int w, int h) {
        SourceLog.i(TAG, " w " + w + "  h " + h);
        mYimClient.resetScreenSize(w, h);
        api.setVideoNetResolutionForShare(w, h);
    }

    public void setVideoFrameCallback(MirrorFrameCallback callback) {
        mYimClient.setVideoFrameCallback(callback);
    }

    /**
     * data must be non-null even though dataLen is passed separately, because each logged call,
     * including the first, reads data.length.
     */
    public void sendAudio(byte[] data, int dataLen, long timestamp, int channel) {
        if (mAudioLogCount++ % 100 == 0) {
            SourceLog.i(TAG, "sendAudio " + data.length + " / " + dataLen + "  " + timestamp);
        }
        api.a(data, dataLen, timestamp, channel, true);
    }

    public void sendRGBData(byte[] rgbData, int width, int height, int channel, long timestamp, int rotate) {
        if (mLogCount++ % 100 == 0) {
            SourceLog.i(TAG, "sendRGBData " + rgbData.length + "  " + timestamp + " width " + width + " height " + height);
        }
        // The full array length is passed as the data size, so the whole array is sent as one
        // frame.
        api.b(rgbData, rgbData.length, width, height, 11, channel, rotate, timestamp);
    }

    public void sendTextureID(int textureID, int width, int height, int channel, long timestamp, int rotate) {
        // The long timestamp is cast to int, which keeps only the low 32 bits: 3 000 000 000
        // becomes -1 294 967 296. Here the timestamp comes before rotate, unlike in the byte-array
        // senders.
        api.a(textureID, null, width, height, 7, channel, (int) timestamp, rotate);
    }

    public void sendCameraRGBData(byte[] rgbData, int width, int height, int channel, long timestamp, int rotate) {
        if (mLogCount++ % 100 == 0) {
            SourceLog.i(TAG, "sendRGBData " + rgbData.length + "  " + timestamp + " width " + width + " height " + height);
        }
        // Shares mLogCount and the log text with sendRGBData but goes through api.a rather than
        // api.b.
        api.a(rgbData, rgbData.length, width, height, 11, channel, rotate, timestamp);
    }

    /**
     * Sends one H.264 frame. Only the first ByteBuffer is read, and an empty argument list fails
     * on h264Data[0]. The frame must start with a 3- or 4-byte start code for getFrameType.
     */
    public void sendH264Data(int width, int height, long timestamp, ByteBuffer... h264Data) {
        ByteBuffer buffer = h264Data[0];
        // Rewinding reads from position 0 up to the limit whatever the caller's position was, and
        // the get leaves the buffer's position at its limit.
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int type = CodecUtils.getFrameType(data);
        // An SPS frame (type 7) is only cached, not sent; it goes out just before the next IDR
        // frame. For example, input SPS, IDR, P, IDR produces sends SPS, IDR, P, SPS, IDR. PPS and
        // all other types take the plain send path.
        if (type == CodecUtils.NAL_SPS) { // 配置参数帧
            mSpspps = new byte[data.length];
            System.arraycopy(data, 0, mSpspps, 0, mSpspps.length);
        } else if (type == CodecUtils.NAL_SLICE_IDR) { // 关键帧
            // With no cached SPS, the key frame is sent on its own.
            if (mSpspps == null || mSpspps.length <= 0) {
                api.a(data, data.length, width, height, 10, 0, 0, timestamp);
            } else {
                api.a(mSpspps, mSpspps.length, width, height, 10, 0, 0, timestamp);
                api.a(data, data.length, width, height, 10, 0, 0, timestamp);
            }
        } else {
            api.a(data, data.length, width, height, 10, 0, 0, timestamp);
        }
    }

    /**
     * Holds one listener at a time; a later call replaces it, and null silences all callbacks
     * because each call site checks for it.
     */
    public void setCloudMirrorListener(OnCloudMirrorListener listener) {
        mCloudMirrorListener = listener;
    }
}
