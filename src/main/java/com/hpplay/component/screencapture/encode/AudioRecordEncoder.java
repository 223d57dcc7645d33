package com.hpplay.component.screencapture.encode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.hpplay.component.common.utils.CLog;

/**
 * Audio recorded with AudioRecord on its own thread, from the device's playback (remote submix)
 * when isSubmix, else from the microphone, at the sample rate, channel mode and encoding set before
 * start. Blocks read while paused are dropped.
 */
public class AudioRecordEncoder extends AudioEncoder {
    private static final String TAG = "AudioRecordEncoder";
    private final boolean isSubmix;
    private Thread mThread;

    /**
     * The recording needs no more of the context than the process holds.
     */
    public AudioRecordEncoder(Context context, boolean isSubmix) {
        this.isSubmix = isSubmix;
    }

    @Override
    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        isStop = false;
        mThread = new Thread(this::record, TAG);
        mThread.start();
    }

    @Override
    public synchronized void stopTask() {
        super.stopTask();
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void record() {
        int channelMask = mChannelMode == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int format = mEncodeFormat;
        int sampleRate = mSampleRate;
        int source = isSubmix ? MediaRecorder.AudioSource.REMOTE_SUBMIX : MediaRecorder.AudioSource.MIC;
        // whole frames of up to 8 bytes (two float samples)
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelMask, format), 2048) / 8 * 8;
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(source, sampleRate, channelMask, format, bufferSize);
            audioRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (!isStop) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    CLog.w(TAG, "read error " + read);
                    break;
                }
                deliver(format, channelMask, sampleRate, buffer, 0, read);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }
}
