/*
 * Shows a picture and lets the user drag and pinch a frame over it, keeping the framed area as a
 * rectangle in picture pixels. onCreate wires the views and registers this instance in the static
 * field that the helper classes use. The picture arrives through startCrop, either from a launcher
 * or from onActivityResult after a camera or gallery pick. ShowFrameRunnable then computes the
 * fit-center scale and offsets. FrameTouchListener needs those values to map the frame back into
 * picture pixels. crop() cuts out that rectangle for the done button or the send item.
 */
package com.sytenia.whatscrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytenia.whatscrop.other.TransformTouchListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picture with a frame the user drags and pinches over it, and hands the framed part to
 * EditorActivity (done) or SendActivity (send item).
 */
public class BaseCropActivity extends AppCompatActivity {
    /**
     * CropHelper passes these request codes to startActivityForResult; onActivityResult uses
     * REQUEST_CAMERA to choose cameraUri over the Uri in the returned data.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    /**
     * The crop activity created last; CropHelper, CropLauncher and CropErrors act on it.
     */
    static BaseCropActivity activity;

    ImageView cropImage;
    View cropFrame;
    /**
     * Moves and scales cropFrame during gestures; ShowFrameRunnable sets its scale bounds.
     */
    TransformTouchListener frameTransform = new TransformTouchListener();
    /**
     * Null until startCrop decodes a picture; crop() and both the runnable and the touch listener
     * read it.
     */
    Bitmap picture;
    /**
     * Kept so that each onCropRectChanged call from the touch listener can pass the source Uri
     * along.
     */
    Uri imageUri;
    // In picture pixels.
    Rect cropRect;
    // The file CropHelper.cropFromCamera asks the camera to write, read in onActivityResult.
    Uri cameraUri;
    // Picture pixels to cropImage pixels: the picture is shown fit-center.
    float scale, offsetX, offsetY;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_crop);
        cropImage = findViewById(R.id.ivCrop);
        cropFrame = findViewById(R.id.vFrame);
        cropFrame.setOnTouchListener(new FrameTouchListener());
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropped bitmap is computed before finish() and travels to the next screen
                // through a static field, not through the Intent.
                Assets.defaultImage = crop();
                startActivity(new Intent(BaseCropActivity.this, EditorActivity.class));
                finish();
            }
        });
        // Assigned only after the views are found, so a helper that calls startCrop on this
        // instance finds cropImage set.
        activity = this;
    }

    /**
     * A missing intent gives null, which CropLauncher reports as a missing source.
     */
    public Uri getSourceUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    public void startCrop(Uri uri, Bundle savedState) {
        imageUri = uri;
        // A failed open throws an IOException, and a stream that is not an image decodes to null,
        // so the null check below covers both kinds of failure.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            CropErrors.reportMissingSource();
            return;
        }
        cropImage.setImageBitmap(picture);
        // After recreation, the rectangle saved by onSaveInstanceState is reused; otherwise the
        // whole picture is used, for example Rect(0, 0, 1200, 800) for a 1200x800 picture.
        Rect rect = savedState == null ? null : savedState.getParcelable("cropRect");
        onCropRectChanged(uri, rect != null ? rect : new Rect(0, 0, picture.getWidth(), picture.getHeight()));
        // Runs once cropImage has its size.
        cropImage.post(new ShowFrameRunnable());
    }

    /**
     * Records the crop rectangle; startCrop and the touch listener call this on every change.
     */
    public void onCropRectChanged(Uri uri, Rect rect) {
        cropRect = rect;
    }

    /**
     * cropRect must lie inside the picture, and the touch listener keeps it there by intersecting
     * with the picture bounds.
     */
    Bitmap crop() {
        return Bitmap.createBitmap(picture, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the done button, send leaves this activity open.
        if (item.getItemId() == R.id.send) {
            Assets.sharedBitmap = crop();
            startActivity(new Intent(this, SendActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves nothing to crop, so the screen closes.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // With EXTRA_OUTPUT set, the camera writes to cameraUri, while the gallery returns the
        // picked Uri in data; the null state starts from the whole picture.
        startCrop(requestCode == REQUEST_CAMERA ? cameraUri : data.getData(), null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // startCrop reads this back under the same key when the activity is recreated.
        outState.putParcelable("cropRect", cropRect);
    }

    class ShowFrameRunnable implements Runnable {
        @Override
        public void run() {
            // Fit-center: for a 1000x1500 view and a 2000x1000 picture, scale = min(0.5, 1.5) =
            // 0.5, the picture is shown at 1000x500, offsetX = 0 and offsetY = (1500 - 500) / 2 =
            // 500.
            scale = Math.min(cropImage.getWidth() / (float) picture.getWidth(),
                    cropImage.getHeight() / (float) picture.getHeight());
            offsetX = (cropImage.getWidth() - picture.getWidth() * scale) / 2;
            offsetY = (cropImage.getHeight() - picture.getHeight() * scale) / 2;
            // The frame's size is the rectangle's size in view pixels; requestLayout applies the
            // new layout params.
            cropFrame.getLayoutParams().width = Math.round(cropRect.width() * scale);
            cropFrame.getLayoutParams().height = Math.round(cropRect.height() * scale);
            cropFrame.requestLayout();
            cropFrame.setTranslationX(offsetX + cropRect.left * scale);
            cropFrame.setTranslationY(offsetY + cropRect.top * scale);
            // A pinch can grow the frame up to the picture's size.
            frameTransform.maxScaleFactor = Math.min(picture.getWidth() / (float) cropRect.width(),
                    picture.getHeight() / (float) cropRect.height());
            frameTransform.minScaleFactor = 0.1f;
        }
    }

    class FrameTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The transform is applied first, so getMatrix below already reflects this event.
            frameTransform.onTouch(view, event);
            RectF frame = new RectF(0, 0, view.getWidth(), view.getHeight());
            view.getMatrix().mapRect(frame);
            // Inverts ShowFrameRunnable's mapping, so picture = (view - offset) / scale; with
            // scale 0.5 and offsetY 500, a frame top at 600 becomes picture row 200.
            Rect rect = new Rect(Math.round((frame.left - offsetX) / scale), Math.round((frame.top - offsetY) / scale),
                    Math.round((frame.right - offsetX) / scale), Math.round((frame.bottom - offsetY) / scale));
            // The part of the frame that lies on the picture.
            if (rect.intersect(0, 0, picture.getWidth(), picture.getHeight())) {
                // A frame moved fully off the picture fails the intersection and keeps the
                // previous rectangle.
                onCropRectChanged(imageUri, rect);
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            return true;
        }
    }
}
