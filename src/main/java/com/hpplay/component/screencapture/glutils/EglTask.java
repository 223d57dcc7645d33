package com.hpplay.component.screencapture.glutils;

import android.opengl.EGLSurface;

import com.hpplay.component.common.utils.CLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A render thread with its own EGL context. On its thread it makes the EglCore, makes its context
 * current on a small offscreen surface of its own, calls onStart, then serves the queued requests
 * until release: a full frame (renderTexture then renderFrame), a dropped frame (renderTexture only,
 * the new picture is taken and not drawn) and a loop frame (renderFrame only, the last picture drawn
 * again). An error goes to onError, which ends the task by returning false. onStop runs last,
 * however the task ends.
 */
public abstract class EglTask implements Runnable {
    private static final String TAG = "EglTask";
    private static final int REQUEST_QUIT = 0;
    private static final int REQUEST_FULL_FRAME = 1;
    private static final int REQUEST_DROP_FRAME = 2;
    private static final int REQUEST_LOOP_FRAME = 3;

    private final LinkedBlockingQueue<Integer> mRequests = new LinkedBlockingQueue<>();
    private volatile boolean isReleased;
    private EglCore mEglCore;
    private EGLSurface mOffscreenSurface;

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract boolean onError(Exception e);

    protected abstract void renderFrame();

    protected abstract void renderTexture();

    protected static void queueFullFrame(EglTask task) {
        task.offer(REQUEST_FULL_FRAME);
    }

    protected static void queueDropFrame(EglTask task) {
        task.offer(REQUEST_DROP_FRAME);
    }

    protected static void queueLoopFrame(EglTask task) {
        task.offer(REQUEST_LOOP_FRAME);
    }

    /**
     * A request already waiting is not queued twice.
     */
    private void offer(int request) {
        if (!isReleased && !mRequests.contains(request)) {
            mRequests.offer(request);
        }
    }

    public EglCore getEglCore() {
        return mEglCore;
    }

    public void release() {
        isReleased = true;
        mRequests.offer(REQUEST_QUIT);
    }

    @Override
    public void run() {
        try {
            mEglCore = new EglCore();
            mOffscreenSurface = mEglCore.createOffscreenSurface(1, 1);
            mEglCore.makeCurrent(mOffscreenSurface);
            onStart();
            while (!isReleased) {
                int request = mRequests.take();
                try {
                    if (request == REQUEST_FULL_FRAME || request == REQUEST_DROP_FRAME) {
                        renderTexture();
                    }
                    if (request == REQUEST_FULL_FRAME || request == REQUEST_LOOP_FRAME) {
                        renderFrame();
                    }
                } catch (Exception e) {
                    if (!onError(e)) {
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            CLog.i(TAG, "interrupted");
        } catch (Exception e) {
            onError(e);
        } finally {
            onStop();
            if (mEglCore != null) {
                if (mOffscreenSurface != null) {
                    mEglCore.releaseSurface(mOffscreenSurface);
                    mOffscreenSurface = null;
                }
                mEglCore.release();
                mEglCore = null;
            }
        }
    }
}
