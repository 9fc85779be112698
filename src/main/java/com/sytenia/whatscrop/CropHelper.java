package com.sytenia.whatscrop;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts the camera or the gallery for the crop activity that is starting; the picture comes back
 * in its onActivityResult.
 */
public class CropHelper {
    public static void cropFromCamera() {
        BaseCropActivity activity = BaseCropActivity.activity;
        // files-path in provider_paths.xml; the camera writes through the granted Uri.
        File file = new File(activity.getFilesDir(), "camera.jpg");
        activity.cameraUri = FileProvider.getUriForFile(activity, "com.sytenia.whatscrop.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraUri);
        activity.startActivityForResult(intent, BaseCropActivity.REQUEST_CAMERA);
    }

    public static void cropFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        BaseCropActivity.activity.startActivityForResult(intent, BaseCropActivity.REQUEST_GALLERY);
    }
}
