/*
 * Callback contract for CloudMirrorImpl's login, room-join and quit outcomes; code is an EVENT_
 * constant and args carry the result and detail values.
 */
package com.hpplay.sdk.source.cloud.mirror.youme;

public interface OnCloudMirrorListener {

    int LOGIN_SUCCESS = 1;
    int LOGIN_FAILED = -1;
    int JOIN_ROOM_SUCCESS = 1;
    int JOIN_ROOM_FAILED = -1;
    /**
     * Same value as JOIN_ROOM_FAILED, so a receiver cannot tell the two apart by value.
     */
    int JOIN_ROOM_SINK_TIMEOUT = -1; // 投屏端Join Room超时
    int CLIENT_SINK = 1;
    int CLIENT_SOURCE = 2;

    int EVENT_LOGIN = 1;
    int EVENT_JOIN_ROOM = 2;
    int EVENT_QUIT = 3;

    int QUIT_MEMBER_CHANGE = 1;

    int QUIT_MEMBER_CHANGE_TIMEOUT = 2;

    /**
     * For EVENT_LOGIN, args are the result and a CLIENT_ kind; for EVENT_JOIN_ROOM, the result,
     * plus the engine error on a JOIN_FAILED event; for EVENT_QUIT, QUIT_MEMBER_CHANGE.
     */
    void onEventCallback(int code, Object... args);

}
