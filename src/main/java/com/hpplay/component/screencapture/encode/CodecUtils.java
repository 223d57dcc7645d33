package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;

import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;

/**
 * The screen encoder: a MediaCodec fed through its input surface, or for "RGB" an ImageReader of
 * RGBA frames, and the packing of what the codec gives out.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CodecUtils {
    private static final String TAG = "CodecUtils";
    public static final int PACKED_EMPTY = -10000;
    public static final int PACKED_CONFIG = -10001;
    private static final long DEQUEUE_TIMEOUT_US = 10 * 1000;

    public Surface mSurface;
    public int mWidth;
    public int mHeight;
    public MediaCodec mediaCodec;
    public MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private ImageReader mImageReader;
    private int mFlag;

    /**
     * Makes the encoder of the given MIME type, or for "RGB" an ImageReader, and its input surface.
     * The callback, when not null, makes the codec report asynchronously. False on any failure.
     */
    public boolean initScreenCaptrueCodec(int width, int height, int bitRate, int frameRate, int frameInterval,
            String encodeType, MediaCodec.Callback callback) {
        mWidth = width;
        mHeight = height;
        try {
            if (TextUtils.equals(encodeType, "RGB")) {
                mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                mSurface = mImageReader.getSurface();
                return true;
            }
            MediaFormat format = MediaFormat.createVideoFormat(encodeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
            mediaCodec = MediaCodec.createEncoderByType(encodeType);
            if (callback != null) {
                mediaCodec.setCallback(callback);
            }
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mediaCodec.createInputSurface();
            mediaCodec.start();
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
            releaseEncoder();
            return false;
        }
    }

    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(listener, null);
        }
    }

    public void releaseEncoder() {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            mediaCodec.release();
            mediaCodec = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Whether the device has an encoder of this MIME type.
     */
    public static boolean isSupportEncodeType(String type) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String supported : info.getSupportedTypes()) {
                if (supported.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Changes the bit rate of the running codec.
     */
    public void setBitrateValue(int bitRate) {
        if (mediaCodec == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
        try {
            mediaCodec.setParameters(params);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Frames the output buffer at index to the data info describes and returns its size. An empty
     * buffer gives -10000 and codec configuration data -10001; both are released here.
     */
    public int packedFrameData(ByteBuffer buffer, int index, MediaCodec.BufferInfo info) {
        if (buffer == null || info.size <= 0) {
            releaseOutputBuffer(buffer, index);
            return PACKED_EMPTY;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            releaseOutputBuffer(buffer, index);
            return PACKED_CONFIG;
        }
        buffer.limit(info.offset + info.size);
        buffer.position(info.offset);
        setFlag(buffer);
        return info.size;
    }

    /**
     * The codec's configuration data, csd-0 then csd-1, in one buffer.
     */
    public ByteBuffer packedframeInfoData(MediaFormat format) {
        ByteBuffer csd0 = format.getByteBuffer("csd-0");
        ByteBuffer csd1 = format.getByteBuffer("csd-1");
        int size = (csd0 == null ? 0 : csd0.remaining()) + (csd1 == null ? 0 : csd1.remaining());
        ByteBuffer data = ByteBuffer.allocate(size);
        if (csd0 != null) {
            data.put(csd0.duplicate());
        }
        if (csd1 != null) {
            data.put(csd1.duplicate());
        }
        data.flip();
        setFlag(data);
        return data;
    }

    private void setFlag(ByteBuffer data) {
        mFlag = data.remaining() > 4 ? data.get(data.position() + 4) & 0xf : 0;
    }

    /**
     * The type of the data packed last: the low four bits of its fifth byte.
     */
    public int getFlag() {
        return mFlag;
    }

    public void releaseOutputBuffer(ByteBuffer buffer, int index) {
        if (mediaCodec != null && index >= 0) {
            mediaCodec.releaseOutputBuffer(index, false);
        }
    }

    public int dequeueOutputBuffer() {
        return mediaCodec.dequeueOutputBuffer(mBufferInfo, DEQUEUE_TIMEOUT_US);
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getOutputBuffers() {
        return mediaCodec.getOutputBuffers();
    }

    public ByteBuffer getOutputBuffer(int index) {
        return mediaCodec.getOutputBuffer(index);
    }
}
