package com.facebook.spectrum.g;

import com.facebook.spectrum.SpectrumResult;
import com.facebook.spectrum.options.Options;

/**
 * Pass-through implementation: returns the given options unchanged, and both callbacks do nothing.
 */
public class a_2 implements c_2 {

    @Override
    public Object a(Options options, Object callerContext) {
        // The same instance comes back, so callers see the options they passed in.
        return options;
    }

    @Override
    public void b(Object callerContext, SpectrumResult result) {
    }

    @Override
    public void c(Object callerContext, Exception cause) {
    }
}
