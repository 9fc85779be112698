package com.sytenia.whatscrop;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written for real (issue 3).
public class BaseCropActivity extends AppCompatActivity {
    public Uri getSourceUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    public void startCrop(Uri uri, Bundle savedState) {
    }

    public void onCropRectChanged(Uri uri, Rect rect) {
    }
}
