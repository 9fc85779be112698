package com.sytenia.whatscrop.imageeditor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A GLSurfaceView drawn by renderer, and an ImageView (not shown) that holds the picture to draw.
 */
public class ImageEditorView extends FrameLayout {
    public GlRenderer renderer = new GlRenderer();
    final GLSurfaceView surface;
    private final ImageView source;

    public ImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        surface = new GLSurfaceView(context);
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(renderer);
        // Draws only when an effect is asked for.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return source;
    }
}
