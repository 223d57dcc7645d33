/*
 * Builds and runs a GLES 2 shader program that draws a texture through a 4x4 texture matrix. The
 * constructor chooses the sampler type and texture target from the type, compiles and links the
 * shaders, and looks up the attribute and uniform locations once. createTextureObject and draw
 * then reuse that target and those locations. Every call goes straight to GLES20, so a GL context
 * must be current on the calling thread, and release deletes the program.
 */
package com.hpplay.component.screencapture.glutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GLES 2 program that draws a texture through a texture matrix. Type 2 samples an external (OES)
 * texture, such as a SurfaceTexture's; any other type a plain 2D texture.
 */
public class Texture2dProgram {
    public static final int TEXTURE_EXT = 2;

    /**
     * Passes positions through unchanged and multiplies each texture coordinate by uTexMatrix,
     * keeping x and y, so the caller's matrix can flip or crop the region that is sampled.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * The %s is filled with the sampler type; for type 2 the result is samplerExternalOES, and the
     * OES extension directive is put ahead of this body because GLSL ES requires extension
     * directives before any other statements.
     */
    private static final String FRAGMENT_BODY =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform %s sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * Used for binding and for every parameter call, so textures made here always match the
     * sampler the shader declares.
     */
    private final int mTextureTarget;
    private int mProgram;
    private final int mPositionLocation;
    private final int mTextureCoordLocation;
    private final int mTexMatrixLocation;

    public Texture2dProgram(int type) {
        boolean external = type == TEXTURE_EXT;
        mTextureTarget = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + String.format(FRAGMENT_BODY, external ? "samplerExternalOES" : "sampler2D");
        mProgram = createProgram(VERTEX_SHADER, fragment);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    /**
     * Compiles both shaders, attaches them and links. It throws if glCreateProgram returns 0, and
     * on a failed link it reads the info log and deletes the program before throwing.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram failed");
        }
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("program link failed: " + log);
        }
        return program;
    }

    /**
     * When GL_COMPILE_STATUS reports 0, the info log is read before the shader is deleted, and
     * then the method throws.
     */
    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader " + shaderType + " compile failed: " + log);
        }
        return shader;
    }

    /**
     * A new texture of this program's kind, linear filtered and clamped.
     */
    public int createTextureObject() {
        // The new texture is still bound to mTextureTarget when the method returns.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Draws the texture over the vertices as a triangle strip of vertexCount 2D points.
     */
    public void draw(float[] texMatrix, FloatBuffer vertices, FloatBuffer texCoords, int vertexCount,
            int textureId) {
        // The program, the texture on unit 0 and the matrix are all set before drawing. The
        // attribute pointers read from the client FloatBuffers with a stride of 8 bytes, which is
        // two floats per vertex and matches the size of 2.
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // With FullFrameRect's data, vertexCount is 8 / 2 = 4, so the strip draws two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Disabling both arrays and unbinding the texture and program means no later GL drawing
        // inherits these settings.
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTextureCoordLocation);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = -1;
    }
}
