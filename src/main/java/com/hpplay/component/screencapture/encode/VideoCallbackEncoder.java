/*
 * Takes output from a MediaCodec in asynchronous mode and forwards encoded video to the capture
 * callback. CodecUtils packs each output buffer. Codec-config and empty results are skipped. Every
 * other frame goes to onVideoDataCallback with the codec's size, flag and presentation time, and
 * the buffer is then released through CodecUtils. Format changes are sent as packed stream
 * information with time 0. Codec errors, and failures while running, post MSG_ON_STOP_CALLBACK
 * with ENCODER_ERROR. release stops delivery and drops the CodecUtils and listener references.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenController;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoCallbackEncoder extends MediaCodec.Callback implements MediaEncoder {
    private final static String TAG = "VideoCallbackEncoder";
    private CodecUtils mCodecUtils;
    private Handler mHandler;
    /**
     * Starts true, so callbacks deliver from construction on; start only logs.
     */
    private volatile boolean isRunning = true;
    private IScreenCaptureCallbackListener mCallbackListener;
    /**
     * Set by mirrorPause and never cleared in this class. While it is set, frames are packed and
     * released but not delivered.
     */
    private volatile boolean isPause;
    private int count = 0;
    private long mFrameTime;

    public VideoCallbackEncoder(IScreenCaptureCallbackListener callbackListener, CodecUtils codecUtils, Handler handler) {
        this.mCallbackListener = callbackListener;
        mHandler = handler;
        mCodecUtils = codecUtils;
    }

    private void clear() {
        mCodecUtils = null;
        mCallbackListener = null;
    }

    private void stopCallback(int type) {
        CLog.i(TAG, " stopCallback ");
        if (mHandler != null) {
            // The stop message carries the cause in arg1.
            mHandler.sendMessage(Message.obtain(null, ScreenController.MSG_ON_STOP_CALLBACK, type, 0));
        }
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
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // Every codec error becomes a stop message with ENCODER_ERROR as its cause.
        stopCallback(ENCODER_ERROR);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {

    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
            if (!isRunning) {
                return;
            }
            ByteBuffer buffer = codec.getOutputBuffer(index);
            int result = mCodecUtils.packedFrameData(buffer, index, info);
            if (result == CodecUtils.PACKED_CONFIG
                    || result == CodecUtils.PACKED_EMPTY) {
                return;
            }

            count++;
            if (index >= 0) {
                long current = System.currentTimeMillis();
                // Logs the average frame rate every 20 s. mFrameTime starts at 0, so the first
                // frame logs.
                if (current - mFrameTime > (20 * 1000)) {
                    // Integer average over 20 s, so 600 frames gives 30.
                    int fps = count / 20;
                    CLog.i(TAG, "fps ==> " + fps);
                    mFrameTime = System.currentTimeMillis();
                    count = 0;
                    if (isPause) {
                        CLog.i(TAG, ".... mirror is pause ....");
                    }
                }

                // isRunning is checked again, since release may have happened while the buffer was
                // being packed.
                if (isRunning && !isPause && mCallbackListener != null) {
                    mCallbackListener.onVideoDataCallback(
                            buffer, mCodecUtils.mWidth
                            , mCodecUtils.mHeight
                            , mCodecUtils.getFlag(), info.presentationTimeUs);
                }
                // Released whether or not the frame was delivered, so pausing drops frames without
                // holding codec buffers.
                mCodecUtils.releaseOutputBuffer(buffer, index);
            }

        } catch (Exception e) {
            CLog.w(TAG, e);
            // after release the fields are gone, and that is no encoder error
            if (isRunning) {
                stopCallback(ENCODER_ERROR);
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        // Not gated by isPause, so stream information is still sent while paused. Failures here
        // are only logged and never stop capture.
        try {
            CLog.i(TAG, "---------------  onOutputFormatChanged");
            if (mCallbackListener != null) {
                mCallbackListener.onVideoDataCallback(
                        mCodecUtils.packedframeInfoData(format)
                        , mCodecUtils.mWidth
                        , mCodecUtils.mHeight
                        , mCodecUtils.getFlag(), 0);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void release() {
        CLog.i(TAG, " video encoder release ");
        isRunning = false;
        clear();
    }

    @Override
    public void resetEncoder() {

    }

    @Override
    public void start() {
        CLog.i(TAG, " coder startCapture ... ");
    }
}
