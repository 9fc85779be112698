package com.sytenia.whatscrop;

// SKELETON: to be written for real (issue 3).
public class CropHelper {
    public static void cropFromCamera() {
    }

    public static void cropFromGallery() {
    }
}
