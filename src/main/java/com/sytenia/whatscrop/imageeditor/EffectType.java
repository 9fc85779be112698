package com.sytenia.whatscrop.imageeditor;

import android.media.effect.EffectFactory;

/**
 * The effects the editor offers. Each names its android.media.effect effect and its parameters as
 * name/value pairs; NONE names no effect, so the picture is drawn as it is.
 */
public enum EffectType {
    NONE(null),
    AUTO_FIX(EffectFactory.EFFECT_AUTOFIX, "scale", 0.5f),
    CONTRAST(EffectFactory.EFFECT_CONTRAST, "contrast", 1.4f),
    DOCUMENTARY(EffectFactory.EFFECT_DOCUMENTARY),
    FILL_LIGHT(EffectFactory.EFFECT_FILLLIGHT, "strength", 0.8f),
    FISH_EYE(EffectFactory.EFFECT_FISHEYE, "scale", 0.5f),
    GRAY_SCALE(EffectFactory.EFFECT_GRAYSCALE),
    LOMISH(EffectFactory.EFFECT_LOMOISH),
    SATURATE(EffectFactory.EFFECT_SATURATE, "scale", 0.5f),
    SEPIA(EffectFactory.EFFECT_SEPIA),
    SHARPEN(EffectFactory.EFFECT_SHARPEN, "scale", 0.5f),
    TEMPERATURE(EffectFactory.EFFECT_TEMPERATURE, "scale", 0.9f),
    VIGNETTE(EffectFactory.EFFECT_VIGNETTE, "scale", 0.5f),
    CROSS_PROCESS(EffectFactory.EFFECT_CROSSPROCESS),
    BLACK_WHITE(EffectFactory.EFFECT_BLACKWHITE, "black", 0.1f, "white", 0.7f);

    final String effect;
    final Object[] parameters;

    EffectType(String effect, Object... parameters) {
        this.effect = effect;
        this.parameters = parameters;
    }
}
