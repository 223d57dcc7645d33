/*
 * Wraps one EGL window surface, created from a Surface through an EglCore, and passes
 * make-current, swap and presentation-time calls to that core with this surface as the argument.
 * saveFrame reads the current GL frame back into a bitmap, writes it to a file, and then notifies
 * the optional callback listener. release returns the surface to the core once and clears the
 * field, so a second call does nothing.
 */
package com.hpplay.component.screencapture.glutils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL window surface over a Surface, such as an encoder's input surface.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WindowSurface {
    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private IScreenCaptureCallbackListener mCallbackListener;

    public WindowSurface(EglCore eglCore, Surface surface) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void setCallbackListener(IScreenCaptureCallbackListener listener) {
        mCallbackListener = listener;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    /**
     * Saves the current frame to the file, PNG when its name ends in .png, else JPEG, scaled down
     * by scale (1 or less keeps the size), and reports onScreenshot(1).
     */
    public void saveFrame(File file, int scale) throws IOException {
        int width = mEglCore.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
        int height = mEglCore.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
        // Four bytes per RGBA pixel; a 1280x720 surface allocates 3,686,400 bytes. glReadPixels
        // reads the current context's surface, so makeCurrent must have been called on this
        // thread.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom
        float factor = 1f / Math.max(1, scale);
        Matrix matrix = new Matrix();
        // scale 2 gives a factor of 0.5, so a 1280x720 frame is saved as 640x360. A scale of 0 or
        // below is raised to 1 by Math.max, so the size is kept. The negative y factor does the
        // vertical flip.
        matrix.preScale(factor, -factor);
        Bitmap picture = Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);
        boolean png = file.getName().toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 matters only for JPEG; Android ignores the quality argument for PNG.
            picture.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            frame.recycle();
            picture.recycle();
        }
        if (mCallbackListener != null) {
            mCallbackListener.onScreenshot(1);
        }
    }

    public void release() {
        if (mEGLSurface != null) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = null;
        }
    }
}
