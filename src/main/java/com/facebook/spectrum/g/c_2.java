package com.facebook.spectrum.g;

import com.facebook.spectrum.SpectrumResult;
import com.facebook.spectrum.options.Options;

import javax.annotation.Nullable;

/**
 * Hook around an operation on Options, keyed by a caller context.
 */
public interface c_2 {
    /**
     * An implementation may return null here.
     */
    @Nullable
    Object a(Options options, Object callerContext);
    /**
     * Context and result may both be null.
     */
    void b(@Nullable Object callerContext, @Nullable SpectrumResult result);
    /**
     * The context may be null, but the cause is always given.
     */
    void c(@Nullable Object callerContext, Exception cause);
}
