package com.hpplay.sdk.source.cloud.mirror.youme;

import android.content.Context;

import com.hpplay.sdk.source.api.MirrorFrameCallback;
import com.youme.voiceengine.VideoFrameCallback;

/**
 * One side of a cloud mirror session. Subclasses apply the config to the engine when they join;
 * the engine's raw video frames are handed on to the MirrorFrameCallback set, if any.
 */
public abstract class YimClient {

    private volatile MirrorFrameCallback mMirrorFrameCallback;

    protected VideoFrameCallback mYimVideoFrameCallback = new VideoFrameCallback() {
        @Override
        public void onVideoFrameCallback(String userId, byte[] data, int len, int width, int height, int format,
                long timestamp) {
            MirrorFrameCallback callback = mMirrorFrameCallback;
            if (callback != null) {
                callback.onVideoFrame(userId, data, width, height, format, timestamp);
            }
        }
    };

    public abstract void config(YimConfigBean configBean);

    public abstract void joinRoom(Context context, String ip, int port);

    public abstract void resetScreenSize(int w, int h);

    public void setVideoFrameCallback(MirrorFrameCallback callback) {
        mMirrorFrameCallback = callback;
    }
}
