package com.sytenia.whatscrop.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Renders the picture held by an ImageEditorView's source with one effect at a time.
 */
public class EffectEditor {
    private final ImageEditorView view;

    EffectEditor(ImageEditorView view) {
        this.view = view;
    }

    /**
     * Called on the UI thread. The callback runs once on the GL thread after the picture has been
     * drawn with the effect.
     */
    public void applyEffect(EffectType type, GlRenderer.RenderCallback callback) {
        Bitmap bitmap = ((BitmapDrawable) view.getSource().getDrawable()).getBitmap();
        // The surface takes the picture's size, so the pixels read back match the picture.
        view.surface.getHolder().setFixedSize(bitmap.getWidth(), bitmap.getHeight());
        view.renderer.setEffect(bitmap, type, callback);
        view.surface.requestRender();
    }

    public static class EffectEditorBuilder {
        private final ImageEditorView view;

        public EffectEditorBuilder(Context context, ImageEditorView view) {
            this.view = view;
        }

        public EffectEditor build() {
            return new EffectEditor(view);
        }
    }
}
