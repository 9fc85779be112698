/*
 * Holds the application instance, loads the native library and exposes a Base64-decoded value from
 * the native string array. getInstance returns null until onCreate runs. At start, onCreate
 * compares the running package name with one PackageChecker computes from three constants.
 */
package com.sytenia.whatscrop;

import android.app.Application;
import android.util.Base64;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MainApp extends Application {

    public List<String> keyParts;
    private static MainApp instance;

    static {
        // Runs once when the class loads, before stringFromJNI can be called.
        System.loadLibrary("native-lib");
    }

    public static synchronized MainApp getInstance() {
        return instance;
    }

    public String getDecodedKey() {
        try {
            if (keyParts == null) {
                keyParts = new LinkedList<>(Arrays.asList(stringFromJNI()));
            }
            // Only the first part is decoded; any failure, such as an empty list, returns null.
            return new String(Base64.decode(keyParts.get(0), Base64.DEFAULT));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppInitializer.initialize(this);

        try {
            instance = this;
            String key = PackagePrefix.prefix + PackageInfix.infix + AppName.appName;
            String realKey = PackageChecker.computeName(key);
            String currentKey = this.getPackageName();
            // On a package name mismatch the parts are emptied, so getDecodedKey then returns
            // null.
            if (!realKey.equals(currentKey)) {
                keyParts = new LinkedList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public native String[] stringFromJNI();
}
