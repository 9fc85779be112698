/*
 * Two threads share this renderer. The UI thread hands over a picture, an effect and a callback
 * through setEffect. The GL thread's onDrawFrame copies them under the same lock and clears the
 * callback, so the callback fires once. The picture is uploaded to the first texture, and an
 * effect, if any, writes into the second. Whichever texture holds the result is drawn with a
 * pass-through shader over the whole viewport. onSurfaceCreated must run first, because it creates
 * the textures, the program and the effect context.
 */
package com.sytenia.whatscrop.imageeditor;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the picture as a texture, through the chosen effect, over the whole surface.
 */
public class GlRenderer implements GLSurfaceView.Renderer {
    /**
     * The GL10 of the last draw, for reading its pixels in the callback.
     */
    public GL10 gl;
    /**
     * The surface size from onSurfaceChanged; it equals the picture size once EffectEditor fixes
     * the holder size.
     */
    private int width, height;
    private Bitmap bitmap;
    private EffectType effectType;
    private RenderCallback callback;
    /**
     * textures[0] holds the uploaded picture, and textures[1] holds the effect's output.
     */
    private final int[] textures = new int[2];
    private EffectContext effectContext;
    private int program;
    // x, y, s, t of a full-surface strip; t = 0 is the picture's top row.
    private final FloatBuffer quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[]{-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0});

    /**
     * Synchronized with the block in onDrawFrame, so a frame never sees a picture paired with
     * another call's effect or callback.
     */
    synchronized void setEffect(Bitmap bitmap, EffectType type, RenderCallback callback) {
        this.bitmap = bitmap;
        this.effectType = type;
        this.callback = callback;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs again whenever a new GL context is created, so the names are valid for the current
        // context.
        GLES20.glGenTextures(2, textures, 0);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, "attribute vec4 pos; attribute vec2 tex;"
                + " varying vec2 v; void main() { gl_Position = pos; v = tex; }"));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;"
                + " uniform sampler2D s; varying vec2 v; void main() { gl_FragColor = texture2D(s, v); }"));
        GLES20.glLinkProgram(program);
        // This needs the GL context current on this thread, which onSurfaceCreated provides.
        effectContext = EffectContext.createWithCurrentGlContext();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Bitmap bitmap;
        EffectType type;
        RenderCallback callback;
        // Only the callback is cleared, so a later redraw repeats the same picture and effect
        // without calling back again.
        synchronized (this) {
            bitmap = this.bitmap;
            type = effectType;
            callback = this.callback;
            this.callback = null;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Until setEffect provides a picture, frames stay cleared and no callback runs.
        if (bitmap == null) return;

        bindTexture(textures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        int texture = textures[0];
        if (type.effect != null) {
            Effect effect = effectContext.getFactory().createEffect(type.effect);
            // Parameters come in name/value pairs: BLACK_WHITE sets black = 0.1 at i = 0 and white
            // = 0.7 at i = 2, while SEPIA, which has none, skips the loop.
            for (int i = 0; i < type.parameters.length; i += 2) {
                effect.setParameter((String) type.parameters[i], type.parameters[i + 1]);
            }
            // A new effect is created and released on every frame, so no effect object outlives
            // the draw.
            effect.apply(textures[0], bitmap.getWidth(), bitmap.getHeight(), textures[1]);
            effect.release();
            texture = textures[1];
        }

        // The effect leaves its own viewport behind.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        bindTexture(texture);
        // pos reads floats 0 and 1 of each vertex, and tex reads floats 2 and 3.
        attribute("pos", 0);
        attribute("tex", 2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Stored before the callback so that the callback can read pixels through it.
        this.gl = gl;
        if (callback != null) callback.onRendered();
    }

    /**
     * Creates and compiles one shader stage; onSurfaceCreated attaches both stages to program.
     */
    private static int shader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    // Pictures of any size need clamping and no mipmaps under GLES 2.
    private static void bindTexture(int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Each vertex spans 16 bytes (four floats), and position(offset) counts in floats, so offset 2
     * starts tex at byte 8 of each vertex.
     */
    private void attribute(String name, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        quad.position(offset);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(location);
    }

    /**
     * Called on the GL thread, right after the draw it waited for.
     */
    public interface RenderCallback {
        void onRendered();
    }
}
