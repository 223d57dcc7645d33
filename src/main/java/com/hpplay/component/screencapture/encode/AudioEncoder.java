package com.hpplay.component.screencapture.encode;

import android.media.AudioFormat;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;

import java.nio.ByteBuffer;

/**
 * The audio of a capture: PCM blocks handed to the listener's audio callback while not paused,
 * until stopTask.
 */
public abstract class AudioEncoder {
    protected volatile IScreenCaptureCallbackListener mCallbackListener;
    protected volatile int mDataType;
    protected volatile int mChannelMode = 2;
    protected volatile int mEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    protected volatile int mSampleRate = 44100;
    protected volatile boolean isPause;
    protected volatile boolean isStop;

    public abstract void start();

    public void stopTask() {
        isStop = true;
    }

    public void audioPause() {
        isPause = true;
    }

    public void audioResume() {
        isPause = false;
    }

    public void setAudioCallbackListener(IScreenCaptureCallbackListener listener) {
        mCallbackListener = listener;
    }

    public void setAudioDataType(int dataType) {
        mDataType = dataType;
    }

    /**
     * 1 for mono, 2 for stereo.
     */
    public void setChannelMode(int mode) {
        mChannelMode = mode;
    }

    /**
     * The sample encoding, an AudioFormat.ENCODING_* value.
     */
    public void setEncodeFormat(int encode) {
        mEncodeFormat = encode;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * PCM pushed in by the caller; only an encoder of pushed audio takes it.
     */
    public void updatePCMData(int format, int channelMask, int sampleRate, byte[] pcmData, int offsetInBytes,
            int sizeInBytes) {
    }

    /**
     * Hands a copy of the block to the listener, unless paused or stopped.
     */
    protected void deliver(int format, int channelMask, int sampleRate, byte[] data, int offset, int size) {
        IScreenCaptureCallbackListener listener = mCallbackListener;
        if (isPause || isStop || listener == null || size <= 0) {
            return;
        }
        ByteBuffer block = ByteBuffer.allocate(size);
        block.put(data, offset, size).flip();
        listener.onAudioDataCallback(mDataType, block, format, channelMask, sampleRate, System.nanoTime() / 1000);
    }
}
