package com.sytenia.whatscrop.imageeditor;

// SKELETON: to be written for real (issue 4).
public enum EffectType {
    NONE, AUTO_FIX, CONTRAST, DOCUMENTARY, FILL_LIGHT, FISH_EYE, GRAY_SCALE, LOMISH, SATURATE, SEPIA,
    SHARPEN, TEMPERATURE, VIGNETTE, CROSS_PROCESS, BLACK_WHITE
}
