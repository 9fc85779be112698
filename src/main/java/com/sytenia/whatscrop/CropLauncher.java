package com.sytenia.whatscrop;

import android.net.Uri;
import android.os.Bundle;

/**
 * Starts the crop on the crop activity that is starting.
 */
public class CropLauncher {
    public static void launch(Uri uri, Bundle savedState) {
        if (uri == null) {
            CropErrors.reportMissingSource();
            return;
        }
        BaseCropActivity.activity.startCrop(uri, savedState);
    }
}
