/*
 * Takes the image shared to the app, from the intent's own Uri or its stream extra, and starts a
 * crop with it; it also adds the send menu.
 */
package com.sytenia.whatscrop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

public class CropAreasSendActivity extends BaseCropActivity {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        CropLauncher.launch(getSourceUri(getIntent()), savedState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public Uri getSourceUri(Intent intent) {
        Uri sourceUri = super.getSourceUri(intent);
        // Falls back to the EXTRA_STREAM extra, read as any object and parsed from its string
        // form; with no extras or no stream the result stays null.
        if (sourceUri == null && intent != null) {
            Object stream;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                stream = extras.get(Intent.EXTRA_STREAM);
            } else {
                stream = null;
            }
            if (stream != null) {
                sourceUri = Uri.parse(stream.toString());
            }
        }
        return sourceUri;
    }


}
