/*
 * Draws a texture across the whole viewport by pairing a fixed four-corner strip with a
 * Texture2dProgram. Callers get a texture id from createTextureObject, call drawFrame for each
 * frame with a texture matrix, and call release last, which frees the program and drops the
 * reference to it.
 */
package com.hpplay.component.screencapture.glutils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole surface.
 */
public class FullFrameRect {
    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right);
     * TEX_COORDS gives the matching 0..1 corners, so the four vertices make two triangles covering
     * the viewport.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private Texture2dProgram mProgram;
    private final FloatBuffer mVertices = floats(VERTICES);
    private final FloatBuffer mTexCoords = floats(TEX_COORDS);

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(texMatrix, mVertices, mTexCoords, VERTICES.length / 2, textureId);
    }

    public void release() {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }
}
