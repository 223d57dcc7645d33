/*
 * Draws frames from a producer surface onto a video encoder's input surface with EGL, spaced to a
 * target frame rate, and can save a drawn frame as a screenshot. onStart builds an external
 * texture and a SurfaceTexture on it, gives the matching Surface to IEglPrepareListener, and wraps
 * the codec surface in a WindowSurface. Each new source frame raises onFrameAvailable, which posts
 * to EncoderCheckHandler on the main looper; the handler then calls queueFullFrame, or
 * queueDropFrame while paused. renderTexture latches the image, and renderFrame waits out the
 * frame interval, then draws and swaps. In "text" mirror mode a check runs once a second and calls
 * queueLoopFrame when drawing has been idle.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.glutils.EglTask;
import com.hpplay.component.screencapture.glutils.FullFrameRect;
import com.hpplay.component.screencapture.glutils.Texture2dProgram;
import com.hpplay.component.screencapture.glutils.WindowSurface;

import java.io.File;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FrameDrawTask extends EglTask {
    public static final int MSG_ENCODER_BLOCK_CHECK = 100;
    public static final int MSG_ENCODER_LOOP_CHECK = 101;
    private static final String TAG = "FrameDrawTask";
    /**
     * Monitor for the timed wait in renderFrame that spaces draws by the frame interval.
     */
    protected Object mFrameIntervalLock = new Object();

    /**
     * screenshot sets this on the caller's thread. renderFrame reads and clears it, so the next
     * drawn frame is saved.
     */
    boolean isScreenshot;
    private int width;
    private int height;
    private Surface mCodecSurface;
    private SurfaceTexture mSourceTexture;

    private WindowSurface mEncoderSurface;
    private final float[] texMatrix = new float[16];
    private int mScaleFactor;
    private String mPath;
    private int mIntervalms; //回调 频率 ms
    private int mIntervalns; //回调 频率 ns
    private int texId;
    private int mFrameRate;
    private FullFrameRect drawer;
    private long mEncodeTime = 0;
    /**
     * Wall-clock start of the last drawn frame. renderFrame measures the interval from it, and the
     * text-mode check measures idle time from it.
     */
    private long mEncodeStart = 0;
    private IEglPrepareListener mEglPrepareListener;
    private Surface sourceSurface;
    protected boolean isCapturing;
    private IScreenCaptureCallbackListener mCallbackListener;
    private boolean isPauseEncoder;
    private String mMirrorType = "game";
    private long mFpsLogTime = 0;
    private int mFrameCount = 0;
    private EncoderCheckHandler mEncoderCheckHandler;

    public FrameDrawTask(int width, int height, Surface surface, int frameRate) {
        this.width = width;
        this.height = height;
        this.mCodecSurface = surface;
        mEncoderCheckHandler = new EncoderCheckHandler();

        // Only the constructor maps 60 to 59. setFrameRate stores its value as given.
        if (frameRate == 60) {
            frameRate = 59;
        }

        mFrameRate = frameRate;
        CLog.i(TAG, "frame rate == > " + mFrameRate);

    }

    /**
     * Splits 1000 / mFrameRate into whole milliseconds and a nanosecond remainder for Object.wait.
     * At 30 fps, mIntervalms is 33 and the float prints as 33.333332. The digits after the point
     * give 0.333332, so mIntervalns is 333332. A rate with an exact interval, such as 25 (40.0),
     * gives 0 ns. A rate of 0 throws on the integer division.
     */
    private void calcFrameInterval() {
        mIntervalms = 1000 / mFrameRate;
        String substrs = String.valueOf((float) 1000 / mFrameRate);
        String[] split = substrs.split("\\.");
        mIntervalns = (int) (Float.valueOf("0." + split[1]) * 1000000);
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public boolean isPauseEncoder() {
        return isPauseEncoder;
    }

    @Override
    protected boolean onError(Exception e) {
        CLog.w(TAG, e);
        return false;
    }

    @Override
    protected void onStart() {
        CLog.d(TAG, "FrameDrawTask#onStart");
        drawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT));
        // This external texture backs mSourceTexture, so the producer's frames can be sampled by
        // drawer.drawFrame.
        texId = drawer.createTextureObject();
        // create a SurfaceTexture with the texture obj_id
        mSourceTexture = new SurfaceTexture(texId);
        mSourceTexture.setDefaultBufferSize(width, height);
        // notify video encoder if frame coming
        mSourceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);
        sourceSurface = new Surface(mSourceTexture);
        // create an egl surface for video encoder surface
        // this surface will draw each frame comes from #mSourceTexture#
        mEncoderSurface = new WindowSurface(getEglCore(), mCodecSurface);
        mEncoderSurface.setCallbackListener(mCallbackListener);

        CLog.i(TAG, "FrameDrawTask#onStart setup virtualDisplay");
        // Computed before the first queued frame, so renderFrame has an interval to wait on.
        calcFrameInterval();

        if (mEglPrepareListener != null) {
            // The listener receives sourceSurface, which is where frames must be written for
            // anything to be drawn.
            mEglPrepareListener.onStart(sourceSurface);
        }
        isCapturing = true;
        // isCapturing is set first, because renderFrame draws nothing while it is false.
        queueFullFrame(this);
    }

    @Override
    protected void onStop() {
        // The handler is released first, so frame events that arrive during teardown queue no
        // further frames.
        if (mEncoderCheckHandler != null) {
            mEncoderCheckHandler.release();
            mEncoderCheckHandler = null;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (sourceSurface != null) {
            sourceSurface.release();
            sourceSurface = null;
        }
        if (mSourceTexture != null) {
            mSourceTexture.release();
            mSourceTexture = null;
        }
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        if (mEglPrepareListener != null) {
            mEglPrepareListener.onStop();
        }
    }

    /**
     * 暂停
     */
    public synchronized void pauseEncoder(boolean isPause) {
        // EncoderCheckHandler reads this flag. While it is true, new source frames go to
        // queueDropFrame and the text-mode loop check does nothing.
        this.isPauseEncoder = isPause;
        CLog.i("pauseEncodertest", "pauseEncoder ---- > " + isPause);

    }

    @Override
    public void release() {
        super.release();
        CLog.i(TAG, "  ---- >  release");
        isCapturing = false;
    }

    @Override
    protected void renderFrame() {
        boolean isNeedRender = false;
        // Throttles drawing to the frame interval. If the interval has not passed, this call waits
        // out the rest, then draws. For example, at 33 ms with 20 ms elapsed, it waits about 13 ms.
        // An interrupt during the wait returns without drawing.
        synchronized (mFrameIntervalLock) {
            long nowtime = System.currentTimeMillis();
            long delay = nowtime - mEncodeStart;
            if (delay >= mIntervalms) {
                isNeedRender = true;
            } else {
                try {
                    // A spurious wakeup can also end the wait early, and the frame is still drawn.
                    mFrameIntervalLock.wait(mIntervalms - delay, mIntervalns);
                    isNeedRender = true;
                } catch (Exception e) {
                    return;
                }
            }
        }
        if (isCapturing && isNeedRender) {
            // Taken before drawing, so the next interval and the text-mode idle check both count
            // from the start of this draw.
            mEncodeStart = System.currentTimeMillis();
            mFrameCount++;
            // switch to encode surface
            mEncoderSurface.makeCurrent();

            mEncoderSurface.setPresentationTime(System.nanoTime());
            // render source surface to target encoder surface
            drawer.drawFrame(texId, texMatrix);
            // Copied to a local before the flag is cleared, so one frame saves at most one
            // screenshot, using the path and scale set last.
            boolean screenshot = isScreenshot;
            // pick one bitmap at target surface
            if (screenshot) {
                isScreenshot = false;
                File file = new File(mPath);
                try {
                    mEncoderSurface.saveFrame(file, mScaleFactor);
                } catch (Exception e) {
                    CLog.w(TAG, e);
                    if (mCallbackListener != null) {
                        // Only a failed save is reported here.
                        mCallbackListener.onScreenshot(0);
                    }
                }
            }

            // swap encoder buffer, then packet data further.
            mEncoderSurface.swapBuffers();
            long nowtime = System.currentTimeMillis();
            mEncodeTime = nowtime - mEncodeStart;

            // Logs the average frame rate every 10 s. mFpsLogTime starts at 0, so the first drawn
            // frame logs at once.
            if (nowtime - mFpsLogTime >= 10 * 1000) {
                mFpsLogTime = nowtime;
                // For example, 300 frames in 10 s logs 30. The first log, on the first frame,
                // shows 0.
                CLog.i(TAG, " draw task fps == > " + (mFrameCount / 10) + "  mEncodeTime "
                        + mEncodeTime + "   mIntervalms " + mIntervalms);
                mFrameCount = 0;
            }

        }
    }

    @Override
    protected void renderTexture() {
        // Latches the newest producer frame into texId and reads the transform that drawFrame
        // applies. updateTexImage needs this thread's EGL context.
        mSourceTexture.updateTexImage();
        mSourceTexture.getTransformMatrix(texMatrix);

    }

    public void screenshot(String path, int scale) {
        this.mPath = path;
        this.mScaleFactor = scale;
        isScreenshot = true;
        // Calls queueFullFrame just as new source frames do, instead of waiting for the next
        // frame-available event.
        queueFullFrame(this);
    }

    public void setCallbackListener(IScreenCaptureCallbackListener l) {
        this.mCallbackListener = l;
    }

    public void setFrameRate(int frameRate) {
        this.mFrameRate = frameRate;
        calcFrameInterval();
    }

    public void setIEglPrepareListener(IEglPrepareListener mEglPrepareListener) {
        this.mEglPrepareListener = mEglPrepareListener;
    }

    public void setMirrorType(String mirrorType) {
        this.mMirrorType = mirrorType;
        // Only "text" starts the loop check, first after 1 s. Calling this again with "text" still
        // leaves a single loop, because each run removes pending loop messages before posting
        // again.
        if (TextUtils.equals("text", mMirrorType)) {
            //延迟启动文档模式定时器
            mEncoderCheckHandler.sendEmptyMessageDelayed(MSG_ENCODER_LOOP_CHECK, 1000);
        }
    }

    /**
     * Time of the last queueFullFrame log. It limits that log to about once a second.
     */
    private long currentTime = 0;
    /**
     * Called whenever the producer writes a frame. It only posts a message, so the choice to draw
     * or drop is made on the main looper.
     */
    SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (mEncoderCheckHandler != null) {
                mEncoderCheckHandler.sendEmptyMessage(MSG_ENCODER_BLOCK_CHECK);
            }
        }
    };

    /**
     * Runs on the main looper and reads isPauseEncoder, mMirrorType and mEncodeStart, which the
     * render and caller threads write.
     */
    class EncoderCheckHandler extends Handler {
        private boolean isRelease = false;

        public EncoderCheckHandler() {
            super(Looper.getMainLooper());
        }

        public void release() {
            // Takes effect on the next message, which removes every pending message, so the
            // one-second loop check stops too.
            isRelease = true;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isRelease) {
                removeCallbacksAndMessages(null);
                return;
            }

            int what = msg.what;

            if (what == MSG_ENCODER_BLOCK_CHECK) { // 当前数据阻塞检测
                if (isPauseEncoder) {
                    CLog.i(TAG, "EncoderCheckHandler::queueDropFrame");
                    queueDropFrame(FrameDrawTask.this);
                    return;
                }
                if ((System.currentTimeMillis() - currentTime) > (1000)) {
                    CLog.i(TAG, "EncoderCheckHandler::queueFullFrame");
                    currentTime = System.currentTimeMillis();
                }
                queueFullFrame(FrameDrawTask.this);

            } else if (what == MSG_ENCODER_LOOP_CHECK) { //循环检测
                try {
                    if (isPauseEncoder) {
                        return;
                    }
                    CLog.i(TAG, "EncoderCheckHandler::MSG_ENCODER_LOOP_CHECK");
                    if (TextUtils.equals("text", mMirrorType)) {
                        long delay = System.currentTimeMillis() - mEncodeStart;
                        CLog.i(TAG, "EncoderCheckHandler::MIRROR_TYPE_DOCUMENT");
                        // Idle for more than five frame intervals counts as stalled, for example 5
                        // × 33 = 165 ms at 30 fps. Since the check runs once a second, it queues
                        // at most one loop frame per second.
                        if (delay > 5 * mIntervalms) {
                            queueLoopFrame(FrameDrawTask.this);
                            CLog.i(TAG, "EncoderCheckHandler::queueLoopFrame");
                        }
                    }
                } catch (Exception e) {

                } finally {
                    // Sits in finally, so the check reschedules every second even while paused,
                    // after an exception, or once the mirror type is no longer "text". Only
                    // release stops it.
                    removeMessages(MSG_ENCODER_LOOP_CHECK);
                    this.sendEmptyMessageDelayed(MSG_ENCODER_LOOP_CHECK, 1000);
                }
            }
        }
    }

    /**
     * Told when the producer surface is ready and when teardown has finished.
     */
    public interface IEglPrepareListener {
        void onStart(Surface surface);

        void onStop();
    }
}
