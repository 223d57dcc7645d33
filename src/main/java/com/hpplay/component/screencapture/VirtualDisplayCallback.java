/*
 * Copies the virtual display's state into the controller's shared mVdIsPause field, so anything
 * reading the flag sees the display's current state.
 */
package com.hpplay.component.screencapture;

import android.annotation.TargetApi;
import android.hardware.display.VirtualDisplay;
import android.os.Build;

import com.hpplay.component.common.utils.CLog;

/**
 * Keeps the controller's mVdIsPause in step with its virtual display: paused or stopped, or
 * resumed.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VirtualDisplayCallback extends VirtualDisplay.Callback {
    private static final String TAG = "VirtualDisplayCallback";
    private final ScreenController mController;

    public VirtualDisplayCallback(ScreenController controller) {
        mController = controller;
    }

    @Override
    public void onPaused() {
        CLog.i(TAG, "onPaused");
        mController.mVdIsPause = true;
    }

    @Override
    public void onResumed() {
        CLog.i(TAG, "onResumed");
        mController.mVdIsPause = false;
    }

    @Override
    public void onStopped() {
        // A stopped display sets the same flag as a paused one, so readers of mVdIsPause cannot
        // tell the two apart.
        CLog.i(TAG, "onStopped");
        mController.mVdIsPause = true;
    }
}
