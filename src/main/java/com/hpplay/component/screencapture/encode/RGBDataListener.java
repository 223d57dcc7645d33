/*
 * Copies the latest RGBA image from the reader into a packed buffer of mWidth * mHeight * 4 bytes
 * and hands it to the listener with flag 0. acquireLatestImage skips any images that queued up in
 * between. Each acquired image is closed in finally, so the reader's buffers are returned even
 * when the copy or the callback throws.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;

/**
 * Hands each RGBA frame of the ImageReader to the listener, width * 4 bytes a row with the row
 * padding taken out.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class RGBDataListener implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "RGBDataListener";
    private final int mWidth;
    private final int mHeight;
    private final IScreenCaptureCallbackListener mCallbackListener;

    public RGBDataListener(int width, int height, IScreenCaptureCallbackListener listener) {
        mWidth = width;
        mHeight = height;
        mCallbackListener = listener;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer source = plane.getBuffer();
            int rowBytes = mWidth * 4;
            ByteBuffer frame = ByteBuffer.allocate(rowBytes * mHeight);
            byte[] row = new byte[rowBytes];
            for (int y = 0; y < mHeight; y++) {
                // Rows start getRowStride() bytes apart, which can be more than width * 4. For
                // example, width 720 gives 2880 bytes per row, and with a stride of 2944 the last
                // 64 bytes of each row are skipped.
                source.position(y * plane.getRowStride());
                source.get(row);
                frame.put(row);
            }
            frame.flip();
            if (mCallbackListener != null) {
                // Image timestamps are in nanoseconds, so dividing by 1000 gives microseconds.
                mCallbackListener.onVideoDataCallback(frame, mWidth, mHeight, 0, image.getTimestamp() / 1000);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }
}
