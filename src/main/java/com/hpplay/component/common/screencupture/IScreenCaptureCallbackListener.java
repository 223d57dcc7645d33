package com.hpplay.component.common.screencupture;

import java.nio.ByteBuffer;

/**
 * What a screen capture reports. The mode of onStart and onStop is 0 for screen capture, 1 for the
 * expansion screen and 2 for external video.
 */
public interface IScreenCaptureCallbackListener {

    void onStart(int mode);

    void onStop(int mode);

    /**
     * An error code, with its detail as text.
     */
    void onInfo(int code, String detail);

    /**
     * One encoded frame (or the codec's configuration data, with pts 0); flag is the type of the
     * data, the low four bits of its fifth byte.
     */
    void onVideoDataCallback(ByteBuffer data, int width, int height, int flag, long pts);

    /**
     * 1 when a screenshot was saved, 0 when it failed.
     */
    void onScreenshot(int result);

    /**
     * One block of PCM audio: the data type set on the encoder, the sample encoding
     * (AudioFormat.ENCODING_*), the channel mask, the sample rate and the time in microseconds.
     */
    void onAudioDataCallback(int dataType, ByteBuffer data, int encodeFormat, int channelMask, int sampleRate,
            long pts);
}
