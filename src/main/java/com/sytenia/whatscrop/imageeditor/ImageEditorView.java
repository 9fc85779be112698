package com.sytenia.whatscrop.imageeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

// SKELETON: to be written for real (issue 4).
public class ImageEditorView extends FrameLayout {
    public GlRenderer renderer;
    ImageView source;

    public ImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
    }

    public ImageView getSource() {
        return source;
    }
}
