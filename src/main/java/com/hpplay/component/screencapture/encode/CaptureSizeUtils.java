package com.hpplay.component.screencapture.encode;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * The size to encode at, from the receiver's (sink's) size and the screen's. Video encoders take
 * sizes in multiples of 16; RGB frames in multiples of 2.
 */
public final class CaptureSizeUtils {
    private static int sSinkWidth = 1920;
    private static int sSinkHeight = 1080;
    private static int sScreenLong = 1920;
    private static int sScreenShort = 1080;

    private CaptureSizeUtils() {
    }

    /**
     * Reads the screen's size.
     */
    public static void initRatio() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        sScreenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        sScreenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean screenIsVertical() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels;
    }

    /**
     * The receiver's size; isHorizontal says the receiver stands in landscape.
     */
    public static synchronized void setSinkSize(int width, int height, boolean isHorizontal) {
        sSinkWidth = isHorizontal ? Math.max(width, height) : Math.min(width, height);
        sSinkHeight = isHorizontal ? Math.min(width, height) : Math.max(width, height);
    }

    /**
     * {width, height} to mirror the screen at. In full screen the picture fills the receiver, in the
     * screen's orientation; otherwise the screen's aspect is kept and fitted into the receiver,
     * never larger than the screen. isHorizontal takes the screen as landscape whatever its
     * orientation.
     */
    public static synchronized int[] calculationSize(boolean fullScreen, boolean isHorizontal, String encodeType) {
        boolean vertical = !isHorizontal && screenIsVertical();
        int screenWidth = vertical ? sScreenShort : sScreenLong;
        int screenHeight = vertical ? sScreenLong : sScreenShort;
        if (fullScreen) {
            int sinkLong = Math.max(sSinkWidth, sSinkHeight);
            int sinkShort = Math.min(sSinkWidth, sSinkHeight);
            return align(vertical ? sinkShort : sinkLong, vertical ? sinkLong : sinkShort, encodeType);
        }
        float scale = Math.min(1f, Math.min((float) sSinkWidth / screenWidth, (float) sSinkHeight / screenHeight));
        return align(Math.round(screenWidth * scale), Math.round(screenHeight * scale), encodeType);
    }

    /**
     * {width, height} of the expansion screen: the receiver's own size, turned upright when
     * isVertical.
     */
    public static synchronized int[] calculationRotationSize(boolean isVertical, String encodeType) {
        int sinkLong = Math.max(sSinkWidth, sSinkHeight);
        int sinkShort = Math.min(sSinkWidth, sSinkHeight);
        return align(isVertical ? sinkShort : sinkLong, isVertical ? sinkLong : sinkShort, encodeType);
    }

    private static int[] align(int width, int height, String encodeType) {
        int unit = TextUtils.equals(encodeType, "RGB") ? 2 : 16;
        return new int[]{Math.max(unit, width / unit * unit), Math.max(unit, height / unit * unit)};
    }
}
