/*
 * Copies a bundled asset archive into the app's files directory and extracts it there on a
 * background thread, while a non-cancelable progress dialog is shown. The constructor builds the
 * dialog and onPreExecute shows it on the UI thread. doInBackground then copies the asset with
 * writeStreamToFile and extracts it with zip4j. onPostExecute dismisses the dialog and passes the
 * outcome to the UnzipCallback. The copied archive is left in the files directory beside the
 * extracted entries.
 */
package com.sytenia.whatscrop.other;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUnzipTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private ProgressDialog progressDialog;
    private String assetName;
    private UnzipCallback callback;
    /**
     * Set on the archive only when zip4j reports it as encrypted.
     */
    private String password = "YOUR_ZIP_PASSWORD";

    public AssetUnzipTask(Context context, String assetName, UnzipCallback callback) {
        this.context = context;
        this.assetName = assetName;
        this.callback = callback;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait, preparing page");
        progressDialog.setCancelable(false);
    }

    private File writeStreamToFile(InputStream inputStream, String name) {
        // Overwrites any same-named file in the files directory. Returns null on an I/O error, with
        // both streams closed.
        File file = new File(context.getFilesDir() + "/" + name);
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            // The asset is copied under its own name. Any exception from opening the asset or from
            // extracting is caught below, and the task then reports false.
            File zipFile = writeStreamToFile(context.getAssets().open(assetName), assetName);
            ZipFile zip = new ZipFile(zipFile);
            if (zip.isEncrypted())
                zip.setPassword(password.toCharArray());
            // Entries are written relative to the files directory, next to the archive copy.
            zip.extractAll(context.getFilesDir() + "/");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        progressDialog.dismiss();
        // Runs on the UI thread; the callback gets true only when extraction finished without an
        // exception.
        callback.onComplete(aBoolean);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    public interface UnzipCallback {
        void onComplete(boolean isComplete);
    }
}
