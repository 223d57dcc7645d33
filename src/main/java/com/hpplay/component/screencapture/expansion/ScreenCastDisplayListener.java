package com.hpplay.component.screencapture.expansion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenController;

/**
 * Shows the expansion view on the presentation display that the controller's virtual display
 * adds in expansion mode, so the receiver shows that view instead of the phone's screen.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ScreenCastDisplayListener implements DisplayManager.DisplayListener {
    private static final String TAG = "ScreenCastDisplayListener";
    private final ScreenController mController;
    private Activity mActivity;
    private View mShowView;
    private Presentation mPresentation;

    public ScreenCastDisplayListener(ScreenController controller) {
        mController = controller;
    }

    public void setExpansionScreen(Activity activity, View showView) {
        mActivity = activity;
        mShowView = showView;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        Display display = mController.mDisplayManager == null ? null : mController.mDisplayManager.getDisplay(displayId);
        if (display == null || (display.getFlags() & Display.FLAG_PRESENTATION) == 0
                || mActivity == null || mShowView == null) {
            return;
        }
        CLog.i(TAG, "show expansion view on display " + displayId);
        try {
            release();
            detachView();
            mPresentation = new Presentation(mActivity, display);
            mPresentation.setContentView(mShowView);
            mPresentation.show();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        if (mPresentation != null && mPresentation.getDisplay().getDisplayId() == displayId) {
            release();
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
    }

    /**
     * Hides the presentation.
     */
    public void dissmiss() {
        if (mPresentation != null && mPresentation.isShowing()) {
            mPresentation.dismiss();
        }
    }

    /**
     * Ends the presentation; with removeView the view also leaves it, free to be shown elsewhere.
     */
    public void quit(boolean removeView) {
        release();
        if (removeView) {
            detachView();
        }
    }

    /**
     * Dismisses the presentation and lets it go; the view stays set for the next display.
     */
    public void release() {
        dissmiss();
        mPresentation = null;
    }

    private void detachView() {
        if (mShowView != null && mShowView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mShowView.getParent()).removeView(mShowView);
        }
    }
}
