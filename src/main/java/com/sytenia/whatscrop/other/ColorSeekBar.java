package com.sytenia.whatscrop.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written for real (issue 4).
public class ColorSeekBar extends View {
    public interface a_2 {
        void a(int colorPosition, int alphaPosition, int color);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(a_2 listener) {
    }
}
