/*
 * Shows the app's saved jpg and png images as a two-column grid, newest first, with a selection
 * mode for deleting several at once. LoadCreationsTask scans the folder on a background thread,
 * then on the main thread swaps in the parallel filePaths and checkedStates lists and a new
 * adapter. It reruns on every onStart and after each delete. ActionClickListener switches between
 * the default and selection bars, and the adapter copies the selection bar's visibility into each
 * row's checkbox. selectedCount must match the true flags for the select-all icon to be right.
 */
package com.sytenia.whatscrop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytenia.whatscrop.other.BitmapActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MyCreationActivity extends BitmapActivity {

    private AdView adView;
    ImageView backButton;
    ImageView selectButton;
    ImageView cancelSelectButton;
    ImageView selectAllButton;
    ImageView deleteAllButton;
    LinearLayout defaultBar;
    LinearLayout selectionBar;
    RecyclerView recyclerView;
    TextView emptyView;
    /**
     * Count of true entries in checkedStates; updateSelectAllIcon compares it with the list size.
     */
    int selectedCount = 0;
    CreationAdapter adapter;
    LoadCreationsTask loadTask;

    /**
     * filePaths and checkedStates are parallel: index i of both is one image. Both stay null until
     * the first load finishes, and each load replaces them rather than editing them.
     */
    ArrayList<String> filePaths;
    ArrayList<Boolean> checkedStates;

    /**
     * Every button gets its own listener instance; onClick tells them apart by view identity.
     */
    private View.OnClickListener createClickListener() {
        return new ActionClickListener();
    }

    /**
     * Each call starts a new task and overwrites loadTask, so onDestroy only cancels the latest
     * one.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadCreations() {
        loadTask = new LoadCreationsTask();
        loadTask.execute();
    }


    /**
     * Tag "1" and a filled box mean every item is selected. With 3 items, a count of 3 gives "1"
     * and a count of 2 gives "0"; an empty list also gives "1", since 0 equals 0.
     */
    public void updateSelectAllIcon() {
        if (this.selectedCount == this.checkedStates.size()) {
            this.selectAllButton.setTag("1");
            this.selectAllButton.setImageResource(R.drawable.ic_chk_fill);
            return;
        }
        this.selectAllButton.setTag("0");
        this.selectAllButton.setImageResource(R.drawable.ic_chk_empty);
    }

    @Override
    public void onBackPressed() {
        // While in selection mode, back leaves that mode instead of closing the screen.
        if (this.selectionBar.getVisibility() == View.VISIBLE) {
            this.cancelSelectButton.callOnClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        adView = findViewById(R.id.adView);
        // The banner ad is requested once per creation and released in onDestroy.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        backButton = findViewById(R.id.ivBack);
        selectButton = findViewById(R.id.ivSelect);
        recyclerView = findViewById(R.id.rcMyCreation);
        emptyView = findViewById(R.id.tvEmpty);
        defaultBar = findViewById(R.id.ll1);
        selectionBar = findViewById(R.id.ll2);
        cancelSelectButton = findViewById(R.id.ivBack2);
        selectAllButton = findViewById(R.id.ivSelectAll);
        deleteAllButton = findViewById(R.id.ivDeleteAll);
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        cancelSelectButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        deleteAllButton.setOnClickListener(createClickListener());
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (loadTask != null) {
            // A load still running ends with this window: its result is dropped and its dialog goes.
            loadTask.cancel(false);
            if (loadTask.progressDialog != null) loadTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, so the grid follows the
        // folder's current contents.
        loadCreations();
    }

    /**
     * Select, cancel and select-all fall through to the icon update and rebind at the end; back,
     * delete and unknown views return early.
     */
    class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                onBackPressed();
                return;
            }
            if (v == selectButton) {
                // Rows pick up the checkbox visibility from selectionBar when rebound below.
                defaultBar.setVisibility(View.GONE);
                selectionBar.setVisibility(View.VISIBLE);
                // No flag needs clearing here: loads create them false and cancel resets them.
                selectedCount = 0;
            } else if (v == cancelSelectButton) {
                selectionBar.setVisibility(View.GONE);
                defaultBar.setVisibility(View.VISIBLE);
                selectAllButton.setTag("0");
                selectAllButton.setImageResource(R.drawable.ic_chk_empty);
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, false);
                }
                // Rebinding hides every row's checkbox, since each row copies selectionBar's
                // visibility.
                adapter.notifyDataSetChanged();
            } else if (v == selectAllButton) {
                // Tag "0" means not all are selected, so this click selects everything; otherwise
                // it clears everything.
                if (selectAllButton.getTag().toString().equals("0")) {
                    selectedCount = filePaths.size();
                } else {
                    selectedCount = 0;
                }
                for (int i = 0; i < checkedStates.size(); i++) {
                    // The tag only changes later, in updateSelectAllIcon, so every flag gets the
                    // same value: with 4 items and tag "0", all four become true, the count
                    // becomes 4, and the icon then turns filled.
                    checkedStates.set(i, selectAllButton.getTag().toString().equals("0"));
                }
            } else if (v == deleteAllButton) {
                // Deletion needs at least one flag set; the scan stops at the first true.
                Iterator<Boolean> it = checkedStates.iterator();
                boolean inSufficientItem = true;
                while (it.hasNext()) {
                    if (it.next()) {
                        inSufficientItem = false;
                        break;
                    }
                }
                if (inSufficientItem) {
                    Toast.makeText(activity, "Please select photo", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Are you sure you want to delete selected photo?");
                // Files are only touched after "Yes"; "No" just closes the dialog.
                builder.setPositiveButton("Yes", new DeleteConfirmListener());
                builder.setNegativeButton("No", null);
                builder.show();
                return;
            } else {
                return;
            }
            updateSelectAllIcon();
            adapter.notifyDataSetChanged();
        }

        class DeleteConfirmListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean failed = false;
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (checkedStates.get(i)) {
                        // Unchecked rows and files already gone are skipped without counting as a
                        // failure.
                        File toDelete = new File(filePaths.get(i));
                        if (toDelete.exists()) {
                            // A file that stays keeps its MediaStore row.
                            if (!toDelete.delete()) {
                                failed = true;
                                continue;
                            }
                            ContentResolver contentResolver = getContentResolver();
                            String canonicalPath;
                            // The MediaStore row is matched on its _data column by path; the
                            // canonical form is tried first, and the absolute one is used when
                            // resolving fails.
                            try {
                                canonicalPath = toDelete.getCanonicalPath();
                            } catch (IOException e) {
                                canonicalPath = toDelete.getAbsolutePath();
                            }
                            Uri uri = MediaStore.Files.getContentUri("external");
                            int result = contentResolver.delete(uri, "_data=?", new String[]{canonicalPath});
                            // When no row matched and the two forms differ, for example through a
                            // symbolic link on the path, the absolute path is tried as well.
                            if (result == 0) {
                                String absolutePath = toDelete.getAbsolutePath();
                                if (!absolutePath.equals(canonicalPath)) {
                                    contentResolver.delete(uri, "_data=?", new String[]{absolutePath});
                                }
                            }
                        }
                    }
                }
                // The lists are emptied before leaving selection mode, so the cancel loop has
                // nothing to reset. loadCreations then hands over new ones.
                filePaths.clear();
                checkedStates.clear();
                adapter.notifyDataSetChanged();
                // INVISIBLE keeps the button's layout space.
                selectButton.setVisibility(View.INVISIBLE);
                // It stays hidden until the reload finds images again.
                selectButton.setEnabled(false);
                // Leaves selection mode through the cancel branch, which also rebinds the now
                // empty grid.
                cancelSelectButton.callOnClick();
                // One file that could not be deleted is enough for the failure message.
                Toast.makeText(activity, failed ? "Unable to delete, try again" : "Deleted", Toast.LENGTH_SHORT).show();
                // Reloads from disk, so the grid shows what actually remains, including files that
                // failed.
                loadCreations();
            }
        }
    }


    class LoadCreationsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when the activity was already finishing, so every dismiss checks it first.
         */
        ProgressDialog progressDialog = null;
        ArrayList<String> paths;
        ArrayList<Boolean> states;

        @Override
        public Void doInBackground(Void... voids) {
            // New lists are filled off the main thread. onPostExecute hands them to the adapter,
            // so the shown grid keeps reading its own lists until then.
            paths = new ArrayList<>();
            states = new ArrayList<>();
            // The folder sits under the external storage root and is named by the app_name string.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + MyCreationActivity.this.getResources().getString(R.string.app_name));
            if (!file.exists()) {
                // A missing or unlistable folder yields empty lists, shown as the empty view.
                return null;
            }
            String[] list = file.list();
            if (list == null) {
                return null;
            }
            for (String name : list) {
                File image = new File(file.getPath() + "/" + name);
                // The check is case-sensitive and needs no dot: "a.JPG" is skipped, "photojpg" is
                // kept.
                if (image.getName().endsWith("jpg") || image.getName().endsWith("png")) {
                    paths.add(image.getPath());
                    // A flag is added with each path so the lists keep equal length.
                    states.add(false);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Every flag of the new lists is false, so the count and the select-all icon restart.
            filePaths = paths;
            checkedStates = states;
            selectedCount = 0;
            updateSelectAllIcon();
            // Sorting only the paths after pairing them is harmless because every flag is still
            // false.
            Collections.sort(filePaths, new ModifiedDateComparator());
            // A fresh layout manager and adapter are set on each load.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
            adapter = new CreationAdapter();
            recyclerView.setAdapter(adapter);
            // With images, the grid and the select button show; otherwise the empty message does.
            if (filePaths.size() > 0) {
                selectButton.setVisibility(View.VISIBLE);
                selectButton.setEnabled(true);
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                return;
            }
            selectButton.setVisibility(View.INVISIBLE);
            selectButton.setEnabled(false);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPreExecute() {
            if (!MyCreationActivity.this.isFinishing()) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        /**
         * Orders by modification time, newest first: times 200 and 100 give -1, so the 200 file
         * leads, and equal times give 0. A missing file reports 0 and so sorts last.
         */
        class ModifiedDateComparator implements Comparator<String> {
            @Override
            public int compare(String o1, String o2) {
                File fileA = new File(o1);
                File fileB = new File(o2);
                if (fileA.lastModified() > fileB.lastModified()) {
                    return -1;
                }
                return fileA.lastModified() < fileB.lastModified() ? 1 : 0;
            }
        }
    }

    private class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.CreationViewHolder> {

        class ItemClickListener implements View.OnClickListener {
            /**
             * The position is fixed at bind time; each rebind makes new listeners.
             */
            final CreationViewHolder holder;
            final int position;

            ItemClickListener(CreationViewHolder creationViewHolder, int position) {
                this.holder = creationViewHolder;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // In selection mode a tap on the preview area toggles the box through its own
                // listener, so the count stays in step.
                if (this.holder.checkBox.getVisibility() == View.VISIBLE) {
                    this.holder.checkBox.callOnClick();
                    return;
                }
                Intent previewIntent = new Intent(MyCreationActivity.this.activity, PreviewActivity.class);
                // Outside selection mode it opens the preview with the file path in the "path"
                // extra.
                previewIntent.putExtra("path", filePaths.get(this.position));
                MyCreationActivity.this.startActivity(previewIntent);
            }
        }

        class ItemCheckListener implements View.OnClickListener {
            final int position;

            ItemCheckListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Flips the flag and moves the count by one: 2 selected of 3 plus one more gives
                // 3, which fills the select-all icon.
                checkedStates.set(this.position, !checkedStates.get(this.position));
                if (checkedStates.get(this.position)) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                updateSelectAllIcon();
                // The whole list rebinds so the box image shows the new flag.
                CreationAdapter.this.notifyDataSetChanged();
            }
        }

        private class CreationViewHolder extends RecyclerView.ViewHolder {
            ImageView checkBox;
            ImageView checkOverlay;
            ImageView previewArea;
            ImageView thumbnail;

            public CreationViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.iv1);
                this.checkBox = itemView.findViewById(R.id.ivChk);
                this.previewArea = itemView.findViewById(R.id.iv2);
                this.checkOverlay = itemView.findViewById(R.id.iv3);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the activity's current list; the adapter is only created after filePaths is
            // set.
            return MyCreationActivity.this.filePaths.size();
        }

        @Override
        public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CreationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_creation, null));
        }

        @Override
        public void onBindViewHolder(CreationViewHolder holder, int position) {
            Glide.with(MyCreationActivity.this.activity).load(MyCreationActivity.this.filePaths.get(position)).into(holder.thumbnail);
            // Overlay and checkbox copy selectionBar's VISIBLE or GONE, so a rebind after a mode
            // switch shows or hides them on every row.
            holder.checkOverlay.setVisibility(MyCreationActivity.this.selectionBar.getVisibility());
            holder.checkBox.setVisibility(MyCreationActivity.this.selectionBar.getVisibility());
            // Filled or empty box from this row's flag.
            holder.checkBox.setImageResource(MyCreationActivity.this.checkedStates.get(position) ? R.drawable.ic_chk_fill : R.drawable.ic_chk_empty);
            holder.previewArea.setOnClickListener(new ItemClickListener(holder, position));
            holder.checkBox.setOnClickListener(new ItemCheckListener(position));
        }
    }
}
