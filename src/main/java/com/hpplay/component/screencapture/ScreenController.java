/*
 * Runs Android screen mirroring, either by capturing the screen through MediaProjection or by
 * passing externally supplied video bytes to an ExternalVideoDataEncoder. On the capture path,
 * startCapture sizes the encode, builds the codec and encoder through CodecUtils, and starts a
 * FrameDrawTask thread. Once that task is ready it calls back with a surface, and
 * createCaptureDisplay then points a new VirtualDisplay at it. Resets, orientation changes and
 * projection-stop retries all post MSG_RESET_ENCODER to a main-looper Handler, which tears down
 * and rebuilds the draw task and codec in the same order each time. The flags isRunning and
 * isReStartEncoder tie these paths together.
 */
package com.hpplay.component.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCapture;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.AudioEncoder;
import com.hpplay.component.screencapture.encode.AudioPcmEncoder;
import com.hpplay.component.screencapture.encode.AudioRecordEncoder;
import com.hpplay.component.screencapture.encode.CaptureSizeUtils;
import com.hpplay.component.screencapture.encode.CodecUtils;
import com.hpplay.component.screencapture.encode.ExternalVideoDataEncoder;
import com.hpplay.component.screencapture.encode.FrameDrawTask;
import com.hpplay.component.screencapture.encode.MediaEncoder;
import com.hpplay.component.screencapture.encode.RGBDataListener;
import com.hpplay.component.screencapture.encode.VideoCallbackEncoder;
import com.hpplay.component.screencapture.encode.VideoEncoder;
import com.hpplay.component.screencapture.expansion.ScreenCastDisplayListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenController extends IScreenCapture {
    private static final String TAG = "ScreenController";
    /**
     * Message codes handled by mHandler, which is also passed to the video encoders and used for
     * projection and display callbacks.
     */
    public final static int MSG_ON_STOP_CALLBACK = 100;
    public final static int MSG_RESET_ENCODER = 101;
    /**
     * Filled from the default display in init; its densityDpi is the fallback dpi when no dpi was
     * set.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private Context mContext;
    private Handler mHandler;
    private Intent mMediaProjectionIntent;
    private CodecUtils mCodecUtils;
    private MediaProjection mMediaProjection;
    /**
     * Initial values only; getEncodeSize overwrites width and height before every codec build.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    /**
     * 7 * 1024 * 1024 = 7,340,032; used at the next initCodec and pushed to a live codec by
     * setBitRate.
     */
    private int mBitRate = 7 * 1024 * 1024;  //比特率
    private int mFrameRate = 60;
    private int mFrameInterval = 5;
    /**
     * Set while a rebuild runs; it makes stopEncoder reset the old encoder before release and
     * suppresses onStart in createCaptureDisplay, which clears it once the new display exists.
     */
    private final AtomicBoolean isReStartEncoder = new AtomicBoolean();
    private boolean isUseGlSurface = true;
    /**
     * Flags for createVirtualDisplay. setExpansionScreenInfo switches them to PRESENTATION, and
     * createCaptureDisplay turns PRESENTATION back into PUBLIC when expansion mode is off.
     */
    private int mSourceFlag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    /**
     * 0 means "use mMetrics.densityDpi"; createCaptureDisplay fills it in on first use.
     */
    private int mDisplayDpi = 0;
    /**
     * The value "RGB" selects the RGBDataListener path in place of a MediaEncoder.
     */
    private String mEncodeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private ScreenCastDisplayListener mScreenCastDisplayListener;
    public DisplayManager mDisplayManager;
    private MediaProjectionCallback mMediaProjectionCallback;
    private FrameDrawTask mDrawTask;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Fixed by init; it chooses between the external-data path and the projection path everywhere
     * else.
     */
    private boolean isExternalVideo = false;
    private ExternalVideoDataEncoder mExternalDataEncoder;
    private boolean isFullScreen = false;
    private MediaEncoder mMediaEncoder;
    private boolean isSubmix;
    private boolean isExpansionScreen;
    private boolean isVerticalScreen;
    private AudioEncoder mAudioEncoder;
    private String mMirrorMode = "game";
    private IScreenCaptureCallbackListener mCallbackListener;
    private RGBDataListener mRGBDataListener;
    /**
     * Becomes true only after a virtual display is created; cleared by stopCapture, by the draw
     * task's exit and by a projection stop that is not retried.
     */
    private boolean isRunning = false;
    /**
     * Reset to 0 by startCapture; each projection stop that triggers a rebuild adds one, up to 3.
     */
    public int mRetryCount;
    public boolean mVdIsPause;
    /**
     * FrameDrawTask reports here. onStart hands over the surface the virtual display must render
     * into, so the display is only created after the task is ready. onStop marks the capture as
     * not running.
     */
    private FrameDrawTask.IEglPrepareListener mEglPrepareListener = new FrameDrawTask.IEglPrepareListener() {
        @Override
        public void onStart(Surface surface) {
            CLog.i(TAG, "FrameDrawTask onStart");
            createCaptureDisplay(surface);
        }

        @Override
        public void onStop() {
            CLog.i(TAG, "=== encoder exit === isRunning = false");
            isRunning = false;
        }
    };


    public ScreenController() {
        // A main-looper handler, so rebuilds run one after another on the main thread, whichever
        // thread asked for them.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (MSG_RESET_ENCODER == msg.what) {
                    // Set first so that stopEncoder, reached through initCodec, resets the old
                    // encoder and createCaptureDisplay skips the start callback for this rebuild.
                    isReStartEncoder.set(true);
                    // Recomputed because orientation or sink size may have changed since the last
                    // build.
                    getEncodeSize();
                    // The draw task renders into the codec surface, so it is stopped before
                    // initCodec releases that codec.
                    stopDrawTask();
                    if (initCodec()) {
                        // The new draw task's onStart then creates a fresh projection and display
                        // through createCaptureDisplay.
                        startDrawTask();
                    } else {
                        CLog.i(TAG, "MSG_RESET_ENCODER error ");
                    }
                } else if (MSG_ON_STOP_CALLBACK == msg.what) {
                    if (mCallbackListener != null) {
                        mCallbackListener.onStop(0);
                    }
                }
            }
        };
    }

    // Detaches the callback held inside the VirtualDisplay token via reflection
    private void clearVdCallback(Object virtualDisplay) {
        // A missing field makes getDeclaredField throw, which is logged and ends the walk; a null
        // mToken or mDelegate ends it silently.
        try {
            //mToken
            Field mTokenField = virtualDisplay.getClass().getDeclaredField("mToken");
            Object mToken;
            if (mTokenField != null) {
                mTokenField.setAccessible(true);
                mToken = mTokenField.get(virtualDisplay);
            } else {
                mToken = null;
            }
            //mDelegate
            if (mToken != null) {
                Field mDelegateField = mToken.getClass().getDeclaredField("mDelegate");
                mDelegateField.setAccessible(true);
                Object mDelegate = mDelegateField.get(mToken);
                //mCallback
                if (mDelegate != null) {
                    Field mCallbackField = mDelegate.getClass().getDeclaredField("mCallback");
                    mCallbackField.setAccessible(true);
                    mCallbackField.set(mDelegate, null);
                    CLog.i(TAG, "clear the VirtualDisplay success ");
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Both callers pass 211010 and 211013; the second code reaches the listener as a string.
     */
    private void errorCallback(int err, int what) {
        if (null != mCallbackListener) {
            mCallbackListener.onInfo(err, String.valueOf(what));
        }
    }

    private void getEncodeSize() {
        int[] size;
        // Expansion mode uses the rotation-based size and ignores isFullScreen; both helpers
        // return {width, height}.
        if (isExpansionScreen) {
            size = CaptureSizeUtils.calculationRotationSize(false, mEncodeType);
        } else {
            size = CaptureSizeUtils.calculationSize(isFullScreen, false, mEncodeType);
        }

        mWidth = size[0];
        mHeight = size[1];
    }

    /**
     * Rebuilds the codec. It returns false on a failed codec setup, after reporting it, and also
     * on any exception, without reporting.
     */
    private boolean initCodec() {
        CLog.i(TAG, "initCodec start");
        try {
            // Releases any previous encoder and codec first, so this can be called repeatedly on
            // rebuilds.
            stopEncoder();
            MediaCodec.Callback mediaCallback = null;
            // TextUtils.equals treats a null type as not "RGB", so a null type takes the
            // video-encoder path.
            if (!TextUtils.equals(mEncodeType, "RGB")) {
                // From API 23 the encoder is driven by MediaCodec callbacks and is passed below as
                // the callback. Older versions get a VideoEncoder that is started here, and a null
                // callback.
                if (Build.VERSION.SDK_INT >= 23) {
                    mMediaEncoder = new VideoCallbackEncoder(mCallbackListener, mCodecUtils, mHandler);
                } else {
                    mMediaEncoder = new VideoEncoder(mCallbackListener, mCodecUtils, mHandler);
                    mMediaEncoder.start();
                }
                if (mMediaEncoder instanceof VideoCallbackEncoder) {
                    mediaCallback = (MediaCodec.Callback) mMediaEncoder;
                }
            }

            mediaCallback = (mMediaEncoder instanceof VideoCallbackEncoder) ? (MediaCodec.Callback) mMediaEncoder : mediaCallback;
            CLog.i(TAG, "encode w and h " + mWidth + " " + mHeight);
            // Width, height, bitrate, frame rate and interval are read from the fields at this
            // moment, so setters called earlier take effect here.
            boolean initialized = mCodecUtils.initScreenCaptrueCodec(mWidth, mHeight, mBitRate
                    , mFrameRate, mFrameInterval, mEncodeType, mediaCallback);
            if (!initialized) {
                errorCallback(211010, 211013);
                return false;
            }
            // For "RGB" no MediaEncoder exists, since stopEncoder nulled it, and frames reach the
            // listener as images instead.
            if (TextUtils.equals(mEncodeType, "RGB")) {
                mRGBDataListener = new RGBDataListener(mWidth, mHeight, mCallbackListener);
                mCodecUtils.setImageAvailableListener(mRGBDataListener);
            }

            CLog.i(TAG, "initCodec end");
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
            return false;
        }

    }

    /**
     * Calling it again after a release only repeats releaseEncoder, because mMediaEncoder is then
     * null.
     */
    private void stopEncoder() {
        CLog.i(TAG, "stopEncoder");
        // During a rebuild the old encoder is reset before it is released; on a plain stop it is
        // only released.
        if (isReStartEncoder.get()) {
            if (null != mMediaEncoder) {
                mMediaEncoder.resetEncoder();
            }
        }

        if (null != mMediaEncoder) {
            mMediaEncoder.release();
            mMediaEncoder = null;
        }

        if (mCodecUtils != null) {
            mCodecUtils.releaseEncoder();
        }
        CLog.i(TAG, " Surface stopTask ");
    }

    private void stopProjection() {
        // Returns early when nothing was started or no callback was registered;
        // createCaptureDisplay registers one right after obtaining the projection.
        if (null == mMediaProjection) {
            return;
        }

        if (mMediaProjectionCallback == null) {
            return;
        }
        // Unregistered before stop, so stopping the projection here does not reach
        // MediaProjectionCallback.onStop and start a retry rebuild.
        mMediaProjection.unregisterCallback(mMediaProjectionCallback);
        mMediaProjection.stop();
        clearMediaprojection(mMediaProjection);
        mMediaProjection = null;
    }


    // Nulls the mContext field of the given MediaProjection via reflection
    public void clearMediaprojection(Object mediaProjection) {

        try {
            Field contextField = null;
            // Only fields declared on the projection's runtime class are searched, not those of
            // its superclasses; each name is logged until mContext is found.
            Field[] fields = mediaProjection.getClass().getDeclaredFields();
            for (Field field : fields) {
                CLog.i(TAG, "name==" + field.getName());
                if (field.getName().equals("mContext")) {
                    contextField = field;
                    break;
                }
            }
            if (contextField != null) {
                CLog.i(TAG, "set contextField to null");
                contextField.setAccessible(true);
                contextField.set(mediaProjection, null);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }


    /**
     * Holds the controller weakly so that the registered projection callback does not keep it
     * alive.
     */
    private static class MediaProjectionCallback extends MediaProjection.Callback {
        private final WeakReference<ScreenController> mReference;

        public MediaProjectionCallback(ScreenController screenController) {
            mReference = new WeakReference<>(screenController);
        }

        @Override
        public void onStop() {
            CLog.i(TAG, " MediaProjectionCallback onStop");
            // Retries up to three rebuilds per startCapture: with counts 0, 1 and 2 it rebuilds,
            // and a fourth stop marks the capture as not running. It also stops without retry when
            // the capture was already not running.
            if (mReference.get().isRunning() && mReference.get().mRetryCount < 3) {
                CLog.i(TAG, "MediaProjectionCallback onStop restart encoder");
                mReference.get().mRetryCount++;
                mReference.get().resetEncoder();
            } else {
                CLog.i(TAG, "isRunning = false");
                mReference.get().isRunning = false;
            }
        }


    }

    /**
     * Replaces any current display and projection with new ones from the stored intent. The
     * display renders at mWidth x mHeight into the given surface. Any exception is logged and
     * reported, and isRunning is left unchanged.
     */
    public void createCaptureDisplay(Surface surface) {
        VirtualDisplayCallback virtualDisplayCallback = null;
        try {
            // Expansion mode keeps the PRESENTATION flag that setExpansionScreenInfo set.
            if (isExpansionScreen) {
                CLog.i(TAG, "----------------------------------------create expansion screen capture");

            } else {
                // A PRESENTATION flag left from expansion mode is switched back to PUBLIC, and a
                // VirtualDisplayCallback is attached for that display.
                if (mSourceFlag == DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION) {
                    mSourceFlag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
                    virtualDisplayCallback = new VirtualDisplayCallback(this);

                }
            }

            if (mDisplayDpi == 0) {
                mDisplayDpi = mMetrics.densityDpi;
            }

            // The old display is released before its projection is stopped, so it never outlives
            // its projection.
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            stopProjection();
            MediaProjectionManager projectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The same permission intent is reused with RESULT_OK on every rebuild.
            mMediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, mMediaProjectionIntent);
            CLog.i(TAG, "mWidth: " + mWidth + " mHeight: " + mHeight + " mDpi: " + mMetrics.densityDpi + " mSourceFlag " + mSourceFlag);
            // Registered before the display is made, so that stopProjection can stop this
            // projection even when making the display throws.
            mMediaProjectionCallback = new MediaProjectionCallback(this);
            mMediaProjection.registerCallback(mMediaProjectionCallback, mHandler);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCastThread-display",
                    mWidth, mHeight, mDisplayDpi, mSourceFlag, surface, virtualDisplayCallback, mHandler);

            // The start callback fires on the first build and on every expansion build, with
            // argument 1 for expansion and 0 otherwise; other rebuilds stay silent.
            if ((null != mCallbackListener && !isReStartEncoder.get()) || (null != mCallbackListener && isExpansionScreen)) {
                mCallbackListener.onStart(isExpansionScreen ? 1 : 0);
            }

            isReStartEncoder.set(false);
            isRunning = true;

        } catch (Exception e) {
            CLog.w(TAG, e);
            errorCallback(211010, 211013);
        }
    }

    @Override
    public int getBitrate() {
        return mBitRate;
    }

    @Override
    public int getFps() {
        // Reports the live draw task's rate when one exists, which may differ from the configured
        // mFrameRate.
        if (mDrawTask != null) {
            return mDrawTask.getFrameRate();
        }
        return mFrameRate;
    }

    @Override
    public String getMirrorMode() {
        return mMirrorMode;
    }

    @Override
    public String getResolution() {
        // For example "1920*1080"; it reflects the last getEncodeSize.
        return mWidth + "*" + mHeight;
    }

    @Override
    public void init(Context context, ParamsMap paramsMap) {
        // Reads the parameter as text, defaulting to false, so any value other than "true"
        // (case-insensitive) means false.
        isExternalVideo = Boolean.parseBoolean(paramsMap.getParam("is_external_video", false).toString());
        mContext = context;
        if (!isExternalVideo) {
            mCodecUtils = new CodecUtils();
            isSubmix = Boolean.parseBoolean(paramsMap.getParam("is_submix_auth", false).toString());
            mScreenCastDisplayListener = new ScreenCastDisplayListener(this);
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(mMetrics);
            // Ratios are set up here, before any getEncodeSize call made by startCapture.
            CaptureSizeUtils.initRatio();
        }
    }

    public boolean isExternalVideo() {
        return isExternalVideo;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public boolean isSupportEncodeType(String type) {
        return CodecUtils.isSupportEncodeType(type);
    }

    @Override
    public void pauseEncoder() {
        // The orientation at pause lets resumeEncoder decide between a plain unpause and a full
        // rebuild.
        isVerticalScreen = CaptureSizeUtils.screenIsVertical();
        if (null != mAudioEncoder) {
            mAudioEncoder.audioPause();
        }
        CLog.i(TAG, "---- pauseEncoder----");
        // With a draw task only drawing is paused; without one the encoder itself pauses.
        if (mDrawTask != null) {
            mDrawTask.pauseEncoder(true);
        } else if (mMediaEncoder != null) {
            mMediaEncoder.mirrorPause();
        }
    }

    @Override
    public void resetEncoder() {
        CLog.i(TAG, "---- resetEncoder----");
        if (null != mAudioEncoder) {
            mAudioEncoder.audioResume();
        }
        if (isExpansionScreen && mScreenCastDisplayListener != null) {
            CLog.i(TAG, "---- screenCastDisplayListener release ----");
            mScreenCastDisplayListener.release();
        }
        mHandler.sendEmptyMessage(MSG_RESET_ENCODER);
    }

    @Override
    public void resize(boolean isHorizontal) {
        // Only windowed, non-expansion captures rebuild. isHorizontal is not read; the new size
        // comes from getEncodeSize during the rebuild.
        if (!isFullScreen && !isExpansionScreen) {
            CLog.i(TAG, "resize  w and h " + mWidth + " " + mHeight);
            resetEncoder();
        }
    }

    @Override
    public void resumeEncoder() {
        CLog.i(TAG, "---- resumeEncoder----");
        if (null != mAudioEncoder) {
            mAudioEncoder.audioResume();
        }

        // Updates mWidth and mHeight even when the outcome is a plain unpause.
        getEncodeSize();
        boolean isVertical = CaptureSizeUtils.screenIsVertical();
        // A rotation since pauseEncoder, or a missing draw task, forces a full rebuild; otherwise
        // the draw task just resumes.
        if (isVertical != isVerticalScreen) {
            resetEncoder();
        } else {
            if (mDrawTask != null) {
                mDrawTask.pauseEncoder(false);
            } else {
                resetEncoder();
            }
        }


    }

    @Override
    public void screenRecord(String filePath) {

    }

    @Override
    public void screenShot(String fileName, int mode) {
        if (null != mDrawTask) {
            mDrawTask.screenshot(fileName, mode);
        }
    }

    @Override
    public void setAudioSwitch(int format, int dataType) {
        if (null != mAudioEncoder) {
            mAudioEncoder.stopTask();
        }

        if (format == 1) {
            mAudioEncoder = new AudioPcmEncoder();
        } else if (format == 2) {
            mAudioEncoder = new AudioRecordEncoder(mContext, isSubmix);
        } else {
            return;
        }
        mAudioEncoder.setAudioCallbackListener(mCallbackListener);
        mAudioEncoder.setAudioDataType(dataType);
        // Starts now only if capture is running; otherwise startCapture starts it.
        if (isRunning()) {
            mAudioEncoder.start();
        }
    }

    @Override
    public void setBitRate(int bitRate) {
        CLog.i(TAG, "setBitRate " + bitRate);
        // Stored at once for the next codec build. The live codec gets it 600 ms later, reading
        // mBitRate at that point, so quick repeated calls all apply the latest value.
        mBitRate = bitRate;


        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCodecUtils != null) {
                    mCodecUtils.setBitrateValue(mBitRate);
                }
            }
        }, 600);

    }


    @Override
    public void setCaptrueSource(int source) {
        // Raw virtual-display flags, used at the next createCaptureDisplay.
        mSourceFlag = source;
    }


    @Override
    public void setChannelMode(int mode) {
        if (null != mAudioEncoder) {
            mAudioEncoder.setChannelMode(mode);
        }
    }

    @Override
    public void setDisplayDpi(int dpi) {
        // 0 restores the fallback to the display's metrics dpi.
        mDisplayDpi = dpi;
    }


    @Override
    public void setEncodeFormat(int encode) {
        if (null != mAudioEncoder) {
            mAudioEncoder.setEncodeFormat(encode);
        }
    }

    @Override
    public void setExpansionScreenInfo(Activity activity, View showView) {
        CLog.i(TAG, "setExpansionScreenInfo " + (activity == null));
        try {
            if (null != mScreenCastDisplayListener) {
                mScreenCastDisplayListener.quit(false);
            }
            if (mScreenCastDisplayListener != null) {
                mScreenCastDisplayListener.setExpansionScreen(activity, showView);
            }
            if (null == activity || null == showView) {
                try {
                    isExpansionScreen = false;
                    if (mDisplayManager != null) {
                        mDisplayManager.unregisterDisplayListener(mScreenCastDisplayListener);
                    }
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
                return;
            }
            isExpansionScreen = true;
            mSourceFlag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
            if (mDisplayManager != null) {
                if (mScreenCastDisplayListener != null) {
                    mDisplayManager.registerDisplayListener(mScreenCastDisplayListener, null);
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

    }

    @Override
    public void setFrameCallbackListener(IScreenCaptureCallbackListener callbackListener) {
        // Future encoders, draw tasks and audio setup pick this up; an existing external encoder
        // is updated at once, while a running video encoder keeps the listener it was built with.
        mCallbackListener = callbackListener;
        if (null != mExternalDataEncoder) {
            mExternalDataEncoder.setCallbackListener(callbackListener);
        }
    }


    @Override
    public void setFrameInterval(int frameInterval) {
        // Only read by the next initCodec.
        mFrameInterval = frameInterval;
    }

    @Override
    public void setFrameRate(int frameRate) {
        CLog.i(TAG, "setFrameRate " + frameRate);
        // Stored for new draw tasks; the live draw task gets it after 300 ms on the main thread,
        // using the latest value.
        mFrameRate = frameRate;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDrawTask != null) {
                    mDrawTask.setFrameRate(mFrameRate);
                }
            }
        }, 300);
    }

    @Override
    public void setFullScreenMode(boolean mode) {
        // Affects getEncodeSize outside expansion mode and decides whether resize rebuilds.
        isFullScreen = mode;
    }

    @Override
    public void setMirrorMode(String mode) {
        mMirrorMode = mode;

        if (null != mDrawTask) {
            mDrawTask.setMirrorType(mMirrorMode);
        }
    }

    @Override
    public void setResolution(int width, int height, boolean isHorizontal) {
        // Stored in CaptureSizeUtils; the size is used at the next getEncodeSize.
        CaptureSizeUtils.setSinkSize(width, height, isHorizontal);
        CLog.i(TAG, "setResolution width : " + width + "   height ： " + height);
    }


    @Override
    public void setSampleRate(int sampleRate) {
        if (null != mAudioEncoder) {
            mAudioEncoder.setSampleRate(sampleRate);
        }
    }

    @Override
    public void setVideoEncodeType(String encodeType) {
        // Read at the next initCodec.
        mEncodeType = encodeType;
    }

    @Override
    public boolean startCapture(Intent intent) {
        // The retry budget for projection stops starts fresh with each capture.
        mRetryCount = 0;
        if (!isExternalVideo) {
            mMediaProjectionIntent = intent;

            String err = null;
            if (null == mMediaProjectionIntent) {
                err = "mMediaProjection is null";
            } else {
                getEncodeSize();
                if (initCodec()) {
                    startDrawTask();
                    if (null != mAudioEncoder) {
                        mAudioEncoder.start();
                    }
                } else {
                    err = "initCodec failed";
                }
            }

            if (null != err) {
                CLog.w(TAG, err);
                return false;
            }
        } else {
            if (null != mExternalDataEncoder) {
                mExternalDataEncoder.release();
            }

            isFullScreen = true;
            mExternalDataEncoder = new ExternalVideoDataEncoder();
            mExternalDataEncoder.setCallbackListener(mCallbackListener);
            mExternalDataEncoder.start();
        }
        return true;
    }

    /**
     * Must follow a successful initCodec, because the draw task renders into the codec's input
     * surface. It runs on its own thread, and the display is created from its onStart callback.
     */
    public void startDrawTask() {
        CLog.i(TAG, " ----->> startDrawTask ");
        if (isUseGlSurface) {
            if (null != mAudioEncoder) {
                mAudioEncoder.setAudioCallbackListener(mCallbackListener);
            }

            // Any previous task is stopped first, so at most one draw task is referenced at a
            // time.
            if (null != mDrawTask) {
                stopDrawTask();
            }
            mDrawTask = new FrameDrawTask(mWidth, mHeight, mCodecUtils.mSurface, mFrameRate);
            mDrawTask.setIEglPrepareListener(mEglPrepareListener);
            mDrawTask.setCallbackListener(mCallbackListener);
            mDrawTask.setMirrorType(mMirrorMode);
            mDrawTaskThread = new Thread(mDrawTask);
            mDrawTaskThread.start();
        } else {
            createCaptureDisplay(mCodecUtils.mSurface);
        }
    }


    private Thread mDrawTaskThread;

    @Override
    public boolean stopCapture() {
        try {
            CLog.w(TAG, "stopCapture");
            if (isExternalVideo) {
                if (null != mExternalDataEncoder) {
                    mExternalDataEncoder.release();
                }
            } else {
                isRunning = false;
                if (null != mCallbackListener) {
                    mCallbackListener.onStop(isExpansionScreen ? 1 : 0);
                }
                // The draw task goes first, as in the reset path, since it renders into the
                // codec surface that stopEncoder releases.
                stopDrawTask();
                stopEncoder();
                if (mAudioEncoder != null) {
                    mAudioEncoder.stopTask();
                }
                stopProjection();
                mScreenCastDisplayListener.quit(true);
                mDisplayManager.unregisterDisplayListener(mScreenCastDisplayListener);
                if (null != mVirtualDisplay) {
                    mVirtualDisplay.release();
                }
                if (mScreenCastDisplayListener != null) {
                    mScreenCastDisplayListener.release();
                }
            }
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
            return false;
        }
    }

    /**
     * Synchronized, so concurrent stops cannot release the same task twice. The thread is
     * interrupted and dropped without waiting for it to finish.
     */
    public synchronized void stopDrawTask() {
        if (null != mDrawTask) {
            // Detached first, so that the old task's late exit does not mark a rebuilt capture
            // as not running.
            mDrawTask.setIEglPrepareListener(null);
            mDrawTask.release();
            mDrawTask = null;
        }
        if (mDrawTaskThread != null) {
            mDrawTaskThread.interrupt();
            mDrawTaskThread = null;
        }


    }


    @Override
    public void switchExpansionScreen(boolean isExpansionScreen) {
        CLog.i(TAG, "switchExpansionScreen " + isExpansionScreen + " hash code " + hashCode());
        if (this.isExpansionScreen && !isExpansionScreen) {
            mCallbackListener.onStop(1);
        }
        this.isExpansionScreen = isExpansionScreen;
        if (!isExpansionScreen) {
            if (mScreenCastDisplayListener != null) {
                mScreenCastDisplayListener.quit(true);
                mScreenCastDisplayListener.dissmiss();
                mScreenCastDisplayListener.release();
            }
        }
        if (isRunning()) {
            CLog.i(TAG, "switchExpansionScreen resetEncoder " + hashCode());
            resetEncoder();
        }
    }

    @Override
    public void updatePCMData(int format, int channelMask, int sampleRate
            , byte[] pcmData, int offsetInBytes, int sizeInBytes) {
        if (null != mAudioEncoder) {
            mAudioEncoder.updatePCMData(format, channelMask, sampleRate, pcmData, offsetInBytes, sizeInBytes);
        }
    }

    @Override
    public void updateVideoData(byte[] videoData, int offsetInBytes, int sizeInBytes) {
        if (null != mExternalDataEncoder) {
            mExternalDataEncoder.updateVideoData(videoData, offsetInBytes, sizeInBytes);
        }
    }


}
