/*
 * Logs nothing: onStart hands the options back as the caller context, and the finish and error
 * callbacks do no work.
 */
package com.facebook.spectrum.logging;

import com.facebook.spectrum.SpectrumResult;
import com.facebook.spectrum.options.Options;

public class PassThroughSpectrumLogger implements SpectrumLogger {

    @Override
    public Object onStart(Options options, Object callerContext) {
        return options;
    }

    @Override
    public void onFinish(Object callerContext, SpectrumResult result) {
    }

    @Override
    public void onError(Object callerContext, Exception cause) {
    }
}
