/*
 * Passes already-encoded video frames from an outside source to the capture callback on its own
 * thread. updateVideoData copies each frame into a bounded queue, and run takes them one at a time
 * and hands each to onVideoDataCallback as a ByteBuffer. Set the listener before start, because
 * onStart is reported as soon as run begins and onStop once the loop ends.
 */
package com.hpplay.component.screencapture.encode;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExternalVideoDataEncoder extends Thread {
    private static final String TAG = "ExternalVideoDataEncoder";
    private static final int MAX_DATA_CUMULATION = 10;
    /**
     * Holds at most 20 frames. When it is full, offer in updateVideoData drops the new frame
     * rather than blocking the producer.
     */
    private BlockingQueue<byte[]> mVideoDataQueue = new LinkedBlockingQueue<>(MAX_DATA_CUMULATION * 2);
    private AtomicBoolean isRunning = new AtomicBoolean();
    private byte mFrameType;
    private IScreenCaptureCallbackListener mCallbackListener;

    public void release() {
        CLog.i(TAG, "start release ");
        isRunning.set(false);
        // The interrupt wakes the blocking take in run. Its InterruptedException ends the loop.
        interrupt();
        mVideoDataQueue.clear();
    }

    @Override
    public void run() {
        super.run();
        isRunning.set(true);
        CLog.i(TAG, "start running ");
        if (mCallbackListener != null) {
            mCallbackListener.onStart(2);
        }
        try {
            while (isRunning.get()) {
                byte[] videoData = mVideoDataQueue.take();
                if (videoData != null) {
                    // Keeps the low four bits of byte 4, so 0x3A gives 0xA. A frame shorter than
                    // five bytes throws here, which ends the loop in the same way as an interrupt.
                    mFrameType = videoData[4];
                    mFrameType &= 0xf;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(videoData.length).put(videoData, 0, videoData.length);
                    ((Buffer) byteBuffer).rewind();
                    if (mCallbackListener != null) {
                        mCallbackListener.onVideoDataCallback(byteBuffer, 0, 0, mFrameType, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, "ExternalVideoDataEncoder exit ...");
        }
        mVideoDataQueue.clear();
        if (mCallbackListener != null) {
            mCallbackListener.onStop(2);
        }
    }

    public void setCallbackListener(IScreenCaptureCallbackListener callbackListener) {
        CLog.i(TAG, "setCallbackListener ");
        mCallbackListener = callbackListener;
    }

    public void updateVideoData(byte[] data, int offset, int size) {
        try {
            // Copies the slice, so the queued frame does not change if the caller later reuses its
            // array. A bad offset or size throws, is logged, and the frame is skipped.
            byte[] dest = new byte[size];
            System.arraycopy(data, offset, dest, 0, size);
            mVideoDataQueue.offer(dest);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }
}
