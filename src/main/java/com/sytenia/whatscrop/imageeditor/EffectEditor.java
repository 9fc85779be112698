package com.sytenia.whatscrop.imageeditor;

import android.content.Context;

// SKELETON: to be written for real (issue 4).
public class EffectEditor {
    public void applyEffect(EffectType type, GlRenderer.RenderCallback callback) {
    }

    public static class EffectEditorBuilder {
        public EffectEditorBuilder(Context context, ImageEditorView view) {
        }

        public EffectEditor build() {
            return new EffectEditor();
        }
    }
}
