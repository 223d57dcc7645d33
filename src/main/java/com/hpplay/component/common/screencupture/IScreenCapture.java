/*
 * Declares the screen-capture component as abstract methods only, with no fields, so each rule of
 * state, threading and call order belongs to a subclass. Settings arrive through init's ParamsMap
 * and the setters, and capture runs between startCapture, given an Intent, and stopCapture, each
 * of which reports only a boolean. Frames, audio, screenshot results and errors come back through
 * the IScreenCaptureCallbackListener passed to setFrameCallbackListener.
 */
package com.hpplay.component.common.screencupture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.hpplay.component.common.ParamsMap;

/**
 * The screen-capture component: the screen, or video data handed in, is encoded and reported to
 * the frame callback listener, with the audio pushed in or recorded.
 */
public abstract class IScreenCapture {

    public abstract void init(Context context, ParamsMap paramsMap);

    public abstract void setFrameCallbackListener(IScreenCaptureCallbackListener callbackListener);

    public abstract boolean startCapture(Intent intent);

    public abstract boolean stopCapture();

    public abstract boolean isRunning();

    public abstract boolean isSupportEncodeType(String type);

    public abstract void setVideoEncodeType(String encodeType);

    public abstract void setResolution(int width, int height, boolean isHorizontal);

    public abstract String getResolution();

    public abstract void setBitRate(int bitRate);

    public abstract int getBitrate();

    public abstract void setFrameRate(int frameRate);

    public abstract int getFps();

    public abstract void setFrameInterval(int frameInterval);

    public abstract void setFullScreenMode(boolean mode);

    public abstract void setMirrorMode(String mode);

    public abstract String getMirrorMode();

    public abstract void setCaptrueSource(int source);

    public abstract void setDisplayDpi(int dpi);

    public abstract void pauseEncoder();

    public abstract void resumeEncoder();

    public abstract void resetEncoder();

    public abstract void resize(boolean isHorizontal);

    /**
     * The listener's onScreenshot is the callback that carries a screenshot's result, 1 when saved
     * and 0 when it failed.
     */
    public abstract void screenShot(String fileName, int mode);

    public abstract void screenRecord(String filePath);

    public abstract void setExpansionScreenInfo(Activity activity, View showView);

    public abstract void switchExpansionScreen(boolean isExpansionScreen);

    public abstract void setAudioSwitch(int format, int dataType);

    public abstract void setChannelMode(int mode);

    public abstract void setSampleRate(int sampleRate);

    public abstract void setEncodeFormat(int encode);

    /**
     * The block is sizeInBytes bytes of pcmData starting at offsetInBytes, with its own format,
     * channel mask and sample rate.
     */
    public abstract void updatePCMData(int format, int channelMask, int sampleRate, byte[] pcmData, int offsetInBytes,
            int sizeInBytes);

    public abstract void updateVideoData(byte[] videoData, int offsetInBytes, int sizeInBytes);
}
