package com.sytenia.whatscrop.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * A horizontal bar of colours, black through the hues to white. Touching or dragging picks the
 * colour under the finger.
 */
public class ColorSeekBar extends View {
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE};
    private final Paint barPaint = new Paint();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    private int colorPosition;

    /**
     * colorPosition is the x of the picked colour in pixels. There is no alpha bar, so
     * alphaPosition is always 255, full alpha.
     */
    public interface OnColorChangeListener {
        void onColorChange(int colorPosition, int alphaPosition, int color);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(3);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    private int getColor() {
        // The bar's gradient at the centre of the picked pixel column.
        float stop = (colorPosition + 0.5f) / getWidth() * (COLORS.length - 1);
        int i = Math.min((int) stop, COLORS.length - 2);
        return ColorUtils.blendARGB(COLORS[i], COLORS[i + 1], stop - i);
    }

    private void notifyColor() {
        if (listener != null) listener.onColorChange(colorPosition, 255, getColor());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        barPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
        // Reports the starting colour once, on the first layout.
        if (oldw == 0) notifyColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        canvas.drawCircle(colorPosition, getHeight() / 2f, getHeight() / 2f - 2, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            colorPosition = Math.max(0, Math.min(getWidth() - 1, (int) event.getX()));
            invalidate();
            notifyColor();
        }
        return true;
    }
}
