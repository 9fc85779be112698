package com.sytenia.whatscrop.imageeditor;

import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written for real (issue 4).
public class GlRenderer {
    public GL10 gl;

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public interface RenderCallback {
        void onRendered();
    }
}
