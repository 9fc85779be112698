/*
 * Crops the image Uri it was launched with and keeps that Uri across recreation by saving it in
 * the instance state.
 */
package com.sytenia.whatscrop;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

public class CropAreasGetContentActivity extends BaseCropActivity {
    public Uri mSourceImageUri = null;

    @Override
    public void onCropRectChanged(Uri imageUri, Rect mCurrentCrop) {
        // The Uri last reported with a crop change is what onSaveInstanceState stores.
        this.mSourceImageUri = imageUri;
        super.onCropRectChanged(imageUri, mCurrentCrop);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A recreated activity has a stored Uri. A fresh launch takes the one in its intent.
        if (savedState != null) {
            this.mSourceImageUri = savedState.getParcelable("mSourceImageUri");
        } else {
            // super is called here because this class's own getSourceUri returns the still-null
            // field.
            this.mSourceImageUri = super.getSourceUri(getIntent());
        }
        if (this.mSourceImageUri == null) {
            // Without a source, no crop is started.
            CropErrors.reportMissingSource();
            return;
        }
        startCrop(this.mSourceImageUri, savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mSourceImageUri", this.mSourceImageUri);
    }

    @Override
    public Uri getSourceUri(Intent intent) {
        // The intent is ignored; callers get the Uri held by this activity, possibly null.
        return this.mSourceImageUri;
    }
}
