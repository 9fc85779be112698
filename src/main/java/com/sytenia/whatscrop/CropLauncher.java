package com.sytenia.whatscrop;

import android.net.Uri;
import android.os.Bundle;

// SKELETON: to be written for real (issue 3).
public class CropLauncher {
    public static void launch(Uri uri, Bundle savedState) {
    }
}
