package com.sytenia.whatscrop;

// SKELETON: to be written for real (issue 3).
public class CropErrors {
    public static void reportMissingSource() {
    }
}
