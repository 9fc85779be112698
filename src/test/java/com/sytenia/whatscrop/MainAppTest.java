/*
 * Checks MainApp's key handling when the running package does not match, and that Spectrum's
 * pass-through logger returns the options it is given and takes null and exception arguments
 * without throwing.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.facebook.spectrum.logging.PassThroughSpectrumLogger;
import com.facebook.spectrum.options.Options;
import com.facebook.spectrum.options.TransformOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void packageMismatchEmptiesKeyPartsSoDecodedKeyIsNull() {
        // The hidden package name is never decoded here, so it never matches the running package.
        assertEquals(Collections.emptyList(), MainApp.getInstance().keyParts);
        // With no key parts there is nothing to decode, so the decoded key is null.
        assertNull(MainApp.getInstance().getDecodedKey());
    }

    @Test
    public void spectrumLoggerHandsBackTheGivenOptions() {
        Options options = TransformOptions.Builder().rotate(90).build();
        PassThroughSpectrumLogger logger = new PassThroughSpectrumLogger();
        assertSame(options, logger.onStart(options, "caller"));
        // These two calls pass only by not throwing, with a null result and an exception
        // respectively.
        logger.onFinish("caller", null);
        logger.onError(null, new Exception("failed"));
    }
}
