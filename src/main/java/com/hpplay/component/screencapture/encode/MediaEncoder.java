/*
 * Shared controls for the video encoders: start, pause, reset, release and state queries.
 */
package com.hpplay.component.screencapture.encode;

public interface MediaEncoder {
    int ENCODER_ERROR = -1;

    boolean isPause();

    boolean isRunning();

    void mirrorPause();

    void release();

    void resetEncoder();

    void start();
}
