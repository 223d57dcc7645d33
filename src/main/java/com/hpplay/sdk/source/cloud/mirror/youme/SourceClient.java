/*
 * Sending-side YimClient: config captures the input size, audio sample rate and IDs, and joinRoom
 * applies them to the engine before joining. Bitrate limits come from stored preferences, the
 * frame rate is fixed at 30 for both the main and share video, and audio comes from external input
 * at the configured rate. resetScreenSize only updates the stored size, which the next joinRoom
 * uses.
 */
package com.hpplay.sdk.source.cloud.mirror.youme;

import android.content.Context;

import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.log.SourceLog;
import com.youme.voiceengine.api;

public class SourceClient extends YimClient {
    private static final String TAG = "Yim_SourceClient";
    private int mWidth;
    private int mHeight;
    private int mSampleRate;
    private String mRoomID;
    private String mUserID;

    @Override
    public void config(YimConfigBean configBean) {
        mWidth = configBean.inputWidth;
        mHeight = configBean.inputHeight;
        mSampleRate = configBean.sampleRate;
        mUserID = configBean.userID;
        mRoomID = configBean.roomID;
    }

    @Override
    public void joinRoom(Context context, String ip, int port) {
        // A missing preference key gives 0, and the share bitrate is set only when both limits are
        // positive; for example, max 4000 with min 0 leaves the engine's setting untouched.
        int maxBitrate = Preference.getInstance().get("maxbitrate", 0);
        int minBitrate = Preference.getInstance().get("minbitrate", 0);
        api.setTCPMode(false);
        api.setVideoFps(30);
        api.setVideoFpsForShare(30);
        api.setVideoNetResolution(mWidth, mHeight);
        api.setAutoSendStatus(true);
        if (maxBitrate > 0 && minBitrate > 0) {
            api.setVideoCodeBitrateForShare(maxBitrate, minBitrate); // 共享码率
        }
        api.setVideoNetResolutionForShare(mWidth, mHeight);
        api.setForceDisableAEC(false);
        api.setForceDisableAGC(false);
        api.setExternalInputMode(true);
        // The sample rate comes from config, so config must run before joinRoom.
        api.setExternalInputSampleRate(mSampleRate, mSampleRate);
        api.setVBR(true);
        api.setVideoFrameRawCbEnabled(true); // 回调编码前视频数据
        api.a(mYimVideoFrameCallback);
        SourceLog.i(TAG, "joinRoom:" + mWidth + "/" + mHeight + " roomId:" + mRoomID + " max:" + maxBitrate + " min:" + minBitrate + "  " + ip + " " + port);
        api.joinChannelSingleMode(mUserID, mRoomID, 5, true);
    }

    @Override
    public void resetScreenSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }
}
