/*
 * Receiving-side YimClient: config keeps the user and room IDs, and joinRoom turns TCP mode off,
 * enables auto status, VBR and raw video frame callbacks, passes the inherited frame callback, and
 * joins the channel with those IDs; size changes are ignored.
 */
package com.hpplay.sdk.source.cloud.mirror.youme;

import android.content.Context;

import com.hpplay.sdk.source.log.SourceLog;
import com.youme.voiceengine.api;

public class SinkClient extends YimClient {

    private String mRoomID;
    private String mUserID;

    @Override
    public void config(YimConfigBean configBean) {
        // config must run before joinRoom; otherwise null IDs are passed to the join.
        mUserID = configBean.userID;
        mRoomID = configBean.roomID;
    }

    @Override
    public void joinRoom(Context context, String ip, int port) {
        api.setTCPMode(false);
        api.setAutoSendStatus(true);
        api.setVBR(true);
        api.setVideoFrameRawCbEnabled(true);
        api.a(mYimVideoFrameCallback);
        SourceLog.i("onVideoFrameCallback", "roomId  " + mRoomID + " userId " + mUserID);
        api.joinChannelSingleMode(mUserID, mRoomID, 5, true);
    }

    @Override
    public void resetScreenSize(int w, int h) {

    }
}
