/*
 * Drains a MediaCodec's output on its own thread by polling CodecUtils and forwards encoded video
 * to the capture callback. startEncode loops while isRunning. A format change is packed and sent
 * with time 0, an output-buffers change refetches the buffers, and other negative IDs poll again.
 * A real buffer is packed, delivered unless it is config, empty or paused, and then released.
 * release clears isRunning and interrupts. When the loop ends, MSG_ON_STOP_CALLBACK is posted
 * unless resetEncoder was called, and an exception posts it as well.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenController;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncoder extends Thread implements MediaEncoder {
    private static final String TAG = "VideoEncoder";

    private Handler mHandler;
    private volatile boolean isRunning = true;
    /**
     * Set by resetEncoder so the end of the loop posts no stop message. It is never cleared here.
     */
    private volatile boolean isResetEncoder;
    private CodecUtils mCodecUtils;
    /**
     * Only mirrorPause sets this. Paused frames are still dequeued, packed and released, just not
     * delivered.
     */
    private volatile boolean isPause;
    private IScreenCaptureCallbackListener mCallbackListener;

    public VideoEncoder(IScreenCaptureCallbackListener callbackListener, CodecUtils codecUtils, Handler handler) {
        setName(TAG);
        mHandler = handler;
        mCodecUtils = codecUtils;
        mCallbackListener = callbackListener;

    }

    private void stopCallback() {
        // The stop message has no arg1.
        mHandler.sendEmptyMessage(ScreenController.MSG_ON_STOP_CALLBACK);
    }

    @Override
    public boolean isPause() {
        return isPause;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void mirrorPause() {
        isPause = true;
    }

    @Override
    public void release() {
        isRunning = false;
        try {
            // The loop ends when it next tests isRunning.
            interrupt();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

    }

    @Override
    public void resetEncoder() {
        isResetEncoder = true;
    }

    @Override
    public void run() {
        try {
            CLog.i(TAG, "start  run");
            startEncode();
        } catch (Exception e) {
            // Any exception from the loop, including from CodecUtils or the listener, ends the
            // thread with a stop message, even after resetEncoder.
            stopCallback();
            CLog.w(TAG, e);
        }
    }

    public void startEncode() {
        int count = 0;
        long timestamp = System.currentTimeMillis();
        while (isRunning) {
            int outputBufferId = mCodecUtils.dequeueOutputBuffer();
            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                CLog.i(TAG, "------------> INFO_OUTPUT_FORMAT_CHANGED");
                MediaFormat mediaFormat = mCodecUtils.mediaCodec.getOutputFormat();
                if (mCallbackListener != null) {
                    mCallbackListener.onVideoDataCallback(
                            mCodecUtils.packedframeInfoData(mediaFormat)
                            , mCodecUtils.mWidth
                            , mCodecUtils.mHeight
                            , mCodecUtils.getFlag(), 0);
                }
                continue;
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {  //this is deprecated
                mCodecUtils.getOutputBuffers();
                continue;
            } else if (outputBufferId < 0) {
                // Other negative IDs, such as MediaCodec.INFO_TRY_AGAIN_LATER, go straight back to
                // polling.
                continue;
            }

            ByteBuffer buffer = mCodecUtils.getOutputBuffer(outputBufferId);
            int result = mCodecUtils.packedFrameData(buffer, outputBufferId, mCodecUtils.mBufferInfo);
            if (result == CodecUtils.PACKED_CONFIG
                    || result == CodecUtils.PACKED_EMPTY) {
                continue;
            }

            count++;
            long t = System.currentTimeMillis();
            // Logs the frames counted over the last second or more, such as 30. Unlike
            // VideoCallbackEncoder, the count is not averaged.
            if (t - timestamp > 1000) {
                CLog.d(TAG, "fps ==> " + count);
                timestamp = System.currentTimeMillis();
                if (isPause) {
                    CLog.d(TAG, "... mirror pause ...");
                }
                count = 0;
            }

            if (!isPause && mCallbackListener != null) {
                mCallbackListener.onVideoDataCallback(
                        buffer
                        , mCodecUtils.mWidth
                        , mCodecUtils.mHeight
                        , mCodecUtils.getFlag()
                        , mCodecUtils.mBufferInfo.presentationTimeUs);
            }
            // Released even when the frame is not delivered, so a pause keeps the codec draining.
            mCodecUtils.releaseOutputBuffer(buffer, outputBufferId);

        }

        if (!isResetEncoder) {
            stopCallback();
        }
        CLog.d(TAG, " record over ---> ");
    }
}
