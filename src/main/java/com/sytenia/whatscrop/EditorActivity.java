/*
 * Runs an image editing screen that shows a picture over a background in a square frame, lets the
 * user flip and rotate the picture, and lets them replace the background with a blurred copy, a
 * gradient image or a solid colour. The first layout pass of the frame starts everything: it
 * scales the default image, sets up the GL editor and begins rendering effect thumbnails one at a
 * time, with each render's callback queuing the next. Selection state is kept as string view tags
 * ("0"/"1" on the flip buttons, a position or "-1" on the two lists) and in the
 * useOriginalBackground flag, which the tool listeners read and update. Saving snapshots the frame
 * on the UI thread, writes a PNG on a worker thread, then opens the preview screen and closes this
 * one.
 */
package com.sytenia.whatscrop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytenia.whatscrop.imageeditor.EffectEditor;
import com.sytenia.whatscrop.imageeditor.EffectType;
import com.sytenia.whatscrop.imageeditor.GlRenderer;
import com.sytenia.whatscrop.imageeditor.ImageEditorView;
import com.sytenia.whatscrop.other.BitmapActivity;
import com.sytenia.whatscrop.other.ColorSeekBar;
import com.sytenia.whatscrop.other.TransformTouchListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

public class EditorActivity extends BitmapActivity {

    /**
     * editedBitmap is the foreground shown in previewImage; originalBitmap is the square crop that
     * every blurred background is computed from, so flips must be applied to both to keep them
     * aligned.
     */
    Bitmap originalBitmap, editedBitmap;
    /**
     * True while the background is a blur of originalBitmap; choosing a gradient or colour clears
     * it so flips stop redrawing the background, and moving the blur bar sets it again.
     */
    boolean useOriginalBackground = true;
    boolean skipColorChange = true; // Ignores the first color change callback

    /**
     * Both hold the shorter side of the frame, so the editing area is square.
     */
    int frameWidth, frameHeight;
    /**
     * The layout listener stays registered and runs on every layout pass; this flag limits image
     * loading and effect setup to the first pass.
     */
    boolean firstLayout = true;
    FrameLayout editorFrame;
    ImageView backgroundImage, previewImage, blurButton, gradientButton, colorButton, rotateButton, effectButton, backButton, doneButton, flipHorizontalButton, flipVerticalButton;

    LinearLayout blurLayout, colorLayout, rotateLayout, effectLayout;
    SeekBar blurSeekBar, rotateSeekBar;
    TextView blurText, rotateText;

    RecyclerView gradientList, effectList;
    ArrayList<String> gradientPaths;
    GradientAdapter gradientAdapter;

    ColorSeekBar colorSeekBar;
    ProgressBar effectProgressBar;

    ImageEditorView imageEditor;
    GlRenderer glRenderer;
    EffectEditor effectEditor;
    /**
     * Index of the next effect type to render; it also counts how many renders have been started,
     * which processNextEffect compares against the list size to detect the end.
     */
    private int effectIndex = 0;
    public ArrayList<EffectType> effectTypes;
    /**
     * Filled in the same order as effectTypes, one bitmap per finished render, so position i in
     * the effect list maps to effectTypes.get(i).
     */
    public ArrayList<Bitmap> effectBitmaps;

    /**
     * Loaded in onCreate so that it may already be ready when a save finishes.
     */
    public InterstitialAd mInterstitialAd;

    @Override
    public void onBackPressed() {
        // Panels are checked in a fixed order and only the first visible one is closed, with its
        // button icon reset; the tool buttons keep at most one panel open, so that is the only
        // one.
        if (blurLayout.getVisibility() == View.VISIBLE) {
            blurButton.setImageResource(R.drawable.img_blur_normal);
            blurLayout.setVisibility(View.GONE);
        } else if (gradientList.getVisibility() == View.VISIBLE) {
            gradientButton.setImageResource(R.drawable.img_gradient_normal);
            gradientList.setVisibility(View.GONE);
        } else if (colorLayout.getVisibility() == View.VISIBLE) {
            colorButton.setImageResource(R.drawable.img_color_normal);
            colorLayout.setVisibility(View.GONE);
        } else if (rotateLayout.getVisibility() == View.VISIBLE) {
            rotateButton.setImageResource(R.drawable.img_rotate_normal);
            rotateLayout.setVisibility(View.GONE);
        } else if (effectLayout.getVisibility() == View.VISIBLE) {
            effectButton.setImageResource(R.drawable.img_effect_normal);
            effectLayout.setVisibility(View.GONE);
        } else {
            // With no panel open, Back asks for confirmation instead of leaving, because unsaved
            // edits would be lost.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to exit without save?");
            builder.setPositiveButton("Yes", new ExitDialogListener());
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }

    /**
     * Post-increment hands out the current index and then advances it, e.g. the first call returns
     * 0 and leaves effectIndex at 1.
     */
    private int nextEffectIndex() {
        return this.effectIndex++;
    }

    class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Calls the superclass handler directly so the panel-closing logic in this class's
            // override is skipped and the screen really closes.
            EditorActivity.super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // The ad is requested up front; saveImage only shows it if loading has completed by then.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_intersitials));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Assign views
        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        flipHorizontalButton = findViewById(R.id.ivFlipHorizontal);
        flipVerticalButton = findViewById(R.id.ivFlipVertical);
        editorFrame = findViewById(R.id.flEditor);
        backgroundImage = findViewById(R.id.ivBg);
        previewImage = findViewById(R.id.ivTop);

        blurButton = findViewById(R.id.btnBlur);
        gradientButton = findViewById(R.id.btnGradient);
        colorButton = findViewById(R.id.btnColor);
        rotateButton = findViewById(R.id.btnRotate);
        effectButton = findViewById(R.id.btnEffect);

        blurLayout = findViewById(R.id.llBlur);
        blurSeekBar = findViewById(R.id.sbBlur);
        blurText = findViewById(R.id.txtBlur);

        gradientList = findViewById(R.id.rcGradient);

        colorLayout = findViewById(R.id.llColor);
        colorSeekBar = findViewById(R.id.cSbColor);

        rotateLayout = findViewById(R.id.llRotate);
        rotateSeekBar = findViewById(R.id.sbRotate);
        rotateText = findViewById(R.id.txtRotate);

        imageEditor = findViewById(R.id.imageEditor);
        effectLayout = findViewById(R.id.llEffect);
        effectList = findViewById(R.id.rcEffect);
        effectProgressBar = findViewById(R.id.progressEffect);

        // Each button gets its own listener instance; all of them share state through the
        // activity's fields and tell buttons apart by comparing the view reference.
        backButton.setOnClickListener(createClickListener());
        flipHorizontalButton.setOnClickListener(createClickListener());
        flipVerticalButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());
        blurButton.setOnClickListener(createClickListener());
        gradientButton.setOnClickListener(createClickListener());
        colorButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        effectButton.setOnClickListener(createClickListener());

        blurSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        colorSeekBar.setOnColorChangeListener(createColorChangeListener());
        rotateSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        previewImage.setOnTouchListener(new TransformTouchListener());
        editorFrame.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());

        // Init views
        gradientPaths = new ArrayList<>();
        // Every entry of the gradient directory under dataFile becomes one item in the gradient
        // list, stored as an absolute path.
        for (File file : new File(dataFile, "gradient").listFiles()) {
            gradientPaths.add(file.getAbsolutePath());
        }

        // Plain string order of the full paths, so within one directory "10.png" sorts before
        // "2.png".
        Collections.sort(gradientPaths, new NameComparator());
        gradientList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        gradientList.setAdapter(gradientAdapter = new GradientAdapter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener createClickListener() {
        return new ToolClickListener();
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekListener();
    }

    private ColorSeekBar.OnColorChangeListener createColorChangeListener() {
        return new ColorChangeListener();
    }

    class ToolClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                onBackPressed();
                return;
            }
            if (view == flipHorizontalButton) {
                // The tag records the cumulative flip state ("1" means flipped); the icon is
                // mirrored to match, and EffectClickListener reads the same tag to flip freshly
                // chosen effect bitmaps. The tag must already be set, because toString() is called
                // on it.
                flipHorizontalButton.setTag(flipHorizontalButton.getTag().toString().equals("0") ? "1" : "0");
                flipHorizontalButton.setScaleX(flipHorizontalButton.getTag().toString().equals("0") ? 1 : -1);
                editedBitmap = flipBitmap(editedBitmap, true, false);
                previewImage.setImageBitmap(editedBitmap);

                // The background source is flipped too, even when a gradient or colour is showing,
                // so a later blur-bar move redraws a background that matches the flipped
                // foreground.
                originalBitmap = flipBitmap(originalBitmap, true, false);
                // Only a blur-derived background is redrawn; a gradient or solid colour looks the
                // same after a flip and is left alone.
                if (useOriginalBackground)
                    backgroundImage.setImageBitmap(blurByStrength(originalBitmap, blurSeekBar.getProgress()));

                return;
            }
            if (view == flipVerticalButton) {
                flipVerticalButton.setTag(flipVerticalButton.getTag().toString().equals("0") ? "1" : "0");
                flipVerticalButton.setScaleY(flipVerticalButton.getTag().toString().equals("0") ? 1 : -1);
                editedBitmap = flipBitmap(editedBitmap, false, true);
                previewImage.setImageBitmap(editedBitmap);

                originalBitmap = flipBitmap(originalBitmap, false, true);
                if (useOriginalBackground)
                    backgroundImage.setImageBitmap(blurByStrength(originalBitmap, blurSeekBar.getProgress()));

                return;
            }
            if (view == doneButton) {
                // An open panel is closed first; onBackPressed is called only in that case,
                // because with nothing open it would bring up the exit dialog instead.
                if (blurLayout.getVisibility() == View.VISIBLE || gradientList.getVisibility() == View.VISIBLE ||
                        colorLayout.getVisibility() == View.VISIBLE || rotateLayout.getVisibility() == View.VISIBLE ||
                        effectLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                // Runs whether or not a panel was closed; the snapshot is taken later in
                // onPreExecute, after the panel has been hidden.
                saveImage();
                return;
            }
            // Show/hide bottom menu
            if (view == blurButton) {
                // Closing any other open panel first keeps at most one bottom panel visible; the
                // same pattern repeats for every tool button below.
                if (gradientList.getVisibility() == View.VISIBLE || colorLayout.getVisibility() == View.VISIBLE
                        || rotateLayout.getVisibility() == View.VISIBLE || effectLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                // A second tap on the same tool closes its panel through onBackPressed, which
                // finds it as the only visible panel.
                if (blurLayout.getVisibility() != View.VISIBLE) {
                    blurButton.setImageResource(R.drawable.img_blur_press);
                    blurLayout.setVisibility(View.VISIBLE);
                } else onBackPressed();
            } else if (view == gradientButton) {
                if (blurLayout.getVisibility() == View.VISIBLE || colorLayout.getVisibility() == View.VISIBLE
                        || rotateLayout.getVisibility() == View.VISIBLE || effectLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (gradientList.getVisibility() != View.VISIBLE) {
                    gradientButton.setImageResource(R.drawable.img_gradient_press);
                    gradientList.setVisibility(View.VISIBLE);
                    // Rebinds the cards so the highlight reflects the current gradientList tag,
                    // which the colour and seek bar listeners may have reset to "-1".
                    gradientAdapter.notifyDataSetChanged();
                } else onBackPressed();
            } else if (view == colorButton) {
                if (blurLayout.getVisibility() == View.VISIBLE || gradientList.getVisibility() == View.VISIBLE
                        || rotateLayout.getVisibility() == View.VISIBLE || effectLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (colorLayout.getVisibility() != View.VISIBLE) {
                    colorButton.setImageResource(R.drawable.img_color_press);
                    colorLayout.setVisibility(View.VISIBLE);
                } else onBackPressed();
            } else if (view == rotateButton) {
                if (blurLayout.getVisibility() == View.VISIBLE || gradientList.getVisibility() == View.VISIBLE
                        || colorLayout.getVisibility() == View.VISIBLE || effectLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (rotateLayout.getVisibility() != View.VISIBLE) {
                    rotateButton.setImageResource(R.drawable.img_rotate_press);
                    rotateLayout.setVisibility(View.VISIBLE);
                } else onBackPressed();
            } else if (view == effectButton) {
                if (blurLayout.getVisibility() == View.VISIBLE || gradientList.getVisibility() == View.VISIBLE
                        || colorLayout.getVisibility() == View.VISIBLE || rotateLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (effectLayout.getVisibility() != View.VISIBLE) {
                    effectButton.setImageResource(R.drawable.img_effect_press);
                    effectLayout.setVisibility(View.VISIBLE);
                } else onBackPressed();
            }

        }
    }

    class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Any blur movement switches back to the blurred original and rebuilds it from
            // originalBitmap at the new strength, discarding a chosen gradient or colour.
            if (seekBar == blurSeekBar) {
                useOriginalBackground = true;
                backgroundImage.setImageBitmap(blurByStrength(originalBitmap, blurSeekBar.getProgress()));
                backgroundImage.invalidate();
                blurText.setText(progress + "%");
            } else if (seekBar == rotateSeekBar) {
                rotateText.setText("" + progress);
                // The progress value is used directly as degrees, so progress 90 turns the preview
                // a quarter turn; only the view is rotated, not editedBitmap.
                previewImage.setRotation(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // "-1" matches no list position, so no gradient card is highlighted the next time the
            // list binds; this runs when either seek bar is released, the rotate bar included.
            gradientList.setTag("-1");

        }
    }

    class ColorChangeListener implements ColorSeekBar.OnColorChangeListener {
        @Override
        public void onColorChange(int colorPosition, int alphaPosition, int color) {
            if (skipColorChange) {
                skipColorChange = false;
                return;
            }
            // Clears the gradient highlight and marks the background as no longer blur-derived, so
            // flips will not overwrite the colour.
            gradientList.setTag("-1");
            useOriginalBackground = false;
            // The image is removed so that the background colour set next is what remains visible.
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundColor(color);
        }
    }

    private class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.GradientViewHolder> {
        @Override
        public GradientViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Rows are inflated without a parent, so the parent's layout parameters are not
            // applied to the row's root view.
            return new GradientViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_gradient, null));
        }

        @Override
        public int getItemCount() {
            return gradientPaths.size();
        }

        @Override
        public void onBindViewHolder(GradientViewHolder gradientViewHolder, int i) {
            Glide.with(activity).load(gradientPaths.get(i)).into(gradientViewHolder.thumbnail);
            // The card whose position equals the list's tag is highlighted and all others get the
            // normal colour; the tag must be set before the first bind because toString() is
            // called on it.
            gradientViewHolder.card.setCardBackgroundColor(getResources().getColor(gradientList.getTag().toString().equals("" + i) ? R.color.select : R.color.bottom_2));
            // A new listener capturing the bound position is attached on every bind, so a recycled
            // row always reports its current position.
            gradientViewHolder.selectButton.setOnClickListener(new GradientClickListener(i));
        }

        private class GradientViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, selectButton;
            CardView card;

            public GradientViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                card = view.findViewById(R.id.card1);
            }
        }

        class GradientClickListener implements View.OnClickListener {
            final int position;

            GradientClickListener(int i) {
                position = i;
            }

            @Override
            public void onClick(View view) {
                // Tapping the already selected gradient does nothing, which avoids reloading the
                // same image.
                if (!gradientList.getTag().toString().equals("" + position)) {
                    useOriginalBackground = false;
                    // Glide loads the gradient straight into the background view, replacing
                    // whatever blur or image was there.
                    Glide.with(activity).load(gradientPaths.get(position)).into(backgroundImage);
                    gradientList.setTag("" + position);
                    // Rebinds every row so that the old highlight is cleared and the new one is
                    // drawn.
                    notifyDataSetChanged();
                }
            }
        }
    }

    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new EffectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_effect, null));
        }

        @Override
        public int getItemCount() {
            return effectBitmaps.size();
        }

        @Override
        public void onBindViewHolder(EffectViewHolder effectViewHolder, int i) {
            effectViewHolder.thumbnail.setImageBitmap(effectBitmaps.get(i));
            // Same highlight rule as the gradient list, using effectList's tag; the tag must hold
            // a value before binding.
            effectViewHolder.card.setCardBackgroundColor(getResources().getColor(effectList.getTag().toString().equals("" + i) ? R.color.select : R.color.bottom_2));
            effectViewHolder.selectButton.setOnClickListener(new EffectClickListener(i));
        }

        private class EffectViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, selectButton;
            CardView card;

            public EffectViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                card = view.findViewById(R.id.card1);
            }
        }

        class EffectClickListener implements View.OnClickListener {
            final int position;

            EffectClickListener(int i) {
                position = i;
            }

            @Override
            public void onClick(View view) {
                // Reselecting the current effect is ignored; otherwise the tag moves to this
                // position.
                if (!effectList.getTag().toString().equals("" + position)) {
                    effectList.setTag("" + position);
                    // Effect bitmaps are rendered by the GL pipeline without the user's flips, so
                    // the current flip state from both button tags is applied to the chosen bitmap
                    // before it becomes the foreground; rotation stays on the view and carries
                    // over.
                    editedBitmap = flipBitmap(effectBitmaps.get(position), flipHorizontalButton.getTag().toString().equals("1"),
                            flipVerticalButton.getTag().toString().equals("1"));
                    previewImage.setImageBitmap(editedBitmap);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The anonymous task holds a reference to the activity; the suppression only silences the lint
     * warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveImage() {
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog;
            Bitmap bitmap;

            @Override
            public File doInBackground(Void[] voids) {
                // Output goes to a folder named after the app at the root of external storage,
                // created if it does not exist yet.
                File file = new File((Environment.getExternalStorageDirectory().getAbsolutePath() + "/") +
                        getString(R.string.app_name));
                if(!file.exists()) file.mkdir();
                // Names use the current time in milliseconds, e.g. IMG-1700000000000.png, so
                // repeated saves do not overwrite each other.
                File imageFile = new File(file, "IMG-" + System.currentTimeMillis() + ".png");
                try {
                    imageFile.createNewFile();
                    // The stream is closed on failure too.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                        // PNG is lossless, so the quality value 50 is ignored for this format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 50, fileOutputStream);
                        fileOutputStream.flush();
                    }
                    // Registers the new file with the media scanner so gallery apps can find it.
                    MediaScannerConnection.scanFile(activity, new String[]{imageFile.getAbsolutePath()}, new String[]{"image/*"}, null);
                    return imageFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null result tells onPostExecute to show a retry message and stay on this
                    // screen.
                    return null;
                }
            }

            @Override
            public void onPostExecute(File file) {
                super.onPostExecute(file);
                progressDialog.dismiss();
                if (file != null) {
                    // The preview screen receives the saved file path and an isEditor flag set to
                    // true.
                    Intent intent = new Intent(activity, PreviewActivity.class);
                    intent.putExtra("path", file.getPath());
                    intent.putExtra("isEditor", true);
                    startActivity(intent);
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }

                    // The editor finishes after the preview is started, so Back from the preview
                    // does not return here.
                    finish();
                } else {
                    Toast.makeText(activity, "Try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled, so the user cannot interact with the editor
                // while the file is being written.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // onPreExecute runs on the UI thread, so the frame is captured there before
                // doInBackground starts; the worker thread then only compresses and writes the
                // already captured bitmap.
                bitmap = viewToBitmap(editorFrame);
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public void initEffects() {
        effectBitmaps = new ArrayList<>();
        effectTypes = new ArrayList<>();
        effectTypes.add(EffectType.NONE);
        effectTypes.add(EffectType.AUTO_FIX);
        effectTypes.add(EffectType.CONTRAST);
        effectTypes.add(EffectType.DOCUMENTARY);
        effectTypes.add(EffectType.FILL_LIGHT);
        effectTypes.add(EffectType.FISH_EYE);
        effectTypes.add(EffectType.GRAY_SCALE);
        effectTypes.add(EffectType.LOMISH);
        effectTypes.add(EffectType.SATURATE);
        effectTypes.add(EffectType.SEPIA);
        effectTypes.add(EffectType.SHARPEN);
        effectTypes.add(EffectType.TEMPERATURE);
        effectTypes.add(EffectType.VIGNETTE);
        effectTypes.add(EffectType.CROSS_PROCESS);
        effectTypes.add(EffectType.BLACK_WHITE);

        // The list stays hidden behind a progress bar until every thumbnail exists, and its
        // adapter is attached only then.
        effectList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        effectList.setVisibility(View.GONE);
        effectProgressBar.setVisibility(View.VISIBLE);

        processNextEffect();
    }

    /**
     * Called once to start the chain and again after each finished render; with the 15 types
     * listed in initEffects, the 15th callback finds effectIndex equal to 15 and shows the list
     * instead of starting another render.
     */
    public void processNextEffect() {
        if (effectIndex == effectTypes.size()) {
            runOnUiThread(new ShowEffectsRunnable());
        } else
            new Thread(new EffectProcessor()).start();
    }

    /**
     * Starts on a new thread but only posts EffectRunnable back to the UI thread, where the effect
     * is applied.
     */
    class EffectProcessor implements Runnable {
        class EffectRunnable implements Runnable {

            class ReadPixelsCallback implements GlRenderer.RenderCallback {
                @Override
                public void onRendered() {
                    // The renderer is read from the editor view each time a render completes.
                    glRenderer = imageEditor.renderer;
                    // Pixel count of the rendered frame; each pixel takes 4 bytes as RGBA, e.g. a
                    // 500x500 frame needs 1,000,000 bytes.
                    int len = glRenderer.getWidth() * glRenderer.getHeight();
                    ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(len * 4);
                    // Native byte order makes asIntBuffer pack the bytes the way this device reads
                    // ints, which the channel swap below relies on.
                    pixelBuffer.order(ByteOrder.nativeOrder());
                    glRenderer.gl.glReadPixels(0, 0, glRenderer.getWidth(), glRenderer.getHeight(),
                            GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
                    int pixelsBuffer[] = new int[len];
                    pixelBuffer.asIntBuffer().get(pixelsBuffer);
                    // On a little-endian device the bytes R=0x11, G=0x22, B=0x33, A=0xFF read as
                    // 0xFF332211; swapping the red and blue bytes gives 0xFF112233, the ARGB int
                    // that Bitmap.setPixels expects.
                    for (int i = 0; i < pixelsBuffer.length; ++i) {
                        // The alpha and green channels' positions are
                        // preserved while the red and blue are swapped
                        pixelsBuffer[i] = ((pixelsBuffer[i] & 0xff00ff00)) | ((pixelsBuffer[i] & 0x000000ff) << 16) |
                                ((pixelsBuffer[i] & 0x00ff0000) >> 16);
                    }
                    // setPixels starts at the last row (offset len - width) with a negative
                    // stride, e.g. width 4 and height 3 give len 12, so bitmap row 0 gets ints 8
                    // to 11 and row 1 gets ints 4 to 7.
                    Bitmap bitmap = Bitmap.createBitmap(glRenderer.getWidth(),
                            glRenderer.getHeight(), Bitmap.Config.ARGB_8888);
                    // GL rows start at the bottom, so the pixels are copied upside down
                    bitmap.setPixels(pixelsBuffer, len - glRenderer.getWidth(), -glRenderer.getWidth(),
                            0, 0, glRenderer.getWidth(), glRenderer.getHeight());
                    // Adding before calling processNextEffect keeps effectBitmaps in the same
                    // order as effectTypes.
                    effectBitmaps.add(bitmap);
                    // Each render queues the next only after its pixels are read, so only one
                    // effect is in progress on the editor at a time.
                    processNextEffect();
                }
            }

            @Override
            public void run() {
                // nextEffectIndex advances the counter as the render starts, which is why
                // processNextEffect can compare effectIndex with the list size.
                effectEditor.applyEffect(effectTypes.get(nextEffectIndex()), new ReadPixelsCallback());
            }
        }

        @Override
        public void run() {
            runOnUiThread(new EffectRunnable());
        }
    }

    class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Square like ratio
            if (editorFrame.getWidth() < editorFrame.getHeight())
                editorFrame.getLayoutParams().height = editorFrame.getWidth();
            else editorFrame.getLayoutParams().width = editorFrame.getHeight();
            // getWidth and getHeight still report this pass's size. The square params take effect
            // on the next layout, which calls this listener again, so the frame's side is the
            // shorter of the two.
            frameWidth = Math.min(editorFrame.getWidth(), editorFrame.getHeight());
            // Both sides take the same value so the image is fitted into a square.
            frameHeight = frameWidth;

            if (firstLayout) {
                firstLayout = false;
                // Transforms image to fit in frame
                editedBitmap = scaleToFit(Assets.defaultImage, frameWidth, frameHeight);
                // A null result means the default image could not be loaded; the editor then stays
                // empty and the user only gets a toast.
                if (editedBitmap != null)
                {
                    previewImage.setImageBitmap(editedBitmap);
                    // The background source is a square crop of the fitted image, and the blur is
                    // drawn at the blur bar's current progress.
                    originalBitmap = cropToSquare(editedBitmap);
                    backgroundImage.setImageBitmap(blurByStrength(originalBitmap, blurSeekBar.getProgress()));
                    backgroundImage.invalidate();

                    // The GL editor view is sized to the fitted bitmap so the effect renders, and
                    // the pixels read back, match the foreground's dimensions.
                    imageEditor.getLayoutParams().width = editedBitmap.getWidth();
                    imageEditor.getLayoutParams().height = editedBitmap.getHeight();
                    imageEditor.getSource().setImageBitmap(editedBitmap);
                    // The effect editor needs the sized view with its source image already set, so
                    // it is built here and only then is rendering started.
                    effectEditor = new EffectEditor.EffectEditorBuilder(activity, imageEditor).build();
                    initEffects();
                } else {
                    Toast.makeText(getApplicationContext(), "Unable to fetch image, " +
                            "try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class ShowEffectsRunnable implements Runnable {
        @Override
        public void run() {
            // Runs after every effect has rendered; the adapter is attached now so getItemCount
            // sees the full bitmap list.
            effectProgressBar.setVisibility(View.GONE);
            effectList.setVisibility(View.VISIBLE);
            effectList.setAdapter(new EffectAdapter());

            // Hide GL rendering surface
            imageEditor.setVisibility(View.GONE);
        }
    }

    class NameComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            // Plain lexicographic comparison of whole path strings, so digits are compared
            // character by character rather than as numbers.
            return a.compareTo(b);
        }
    }
}
