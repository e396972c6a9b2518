package com.belbefen.apps.chrome.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.adapter.MediaAdapter;
import com.belbefen.apps.chrome.model.TrackInfo;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.SpacingItemDecoration;
import com.belbefen.apps.chrome.utils.SubstringFilter;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lets the user browse external storage and pick a file. The chosen File is returned in
 * "DEFAULT_DATA" with RESULT_OK. history acts as a stack of parent levels for going up.
 */
public class SubtitleExplorer extends AbstractBaseActivity implements ItemClickListener {
    private SuperRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MediaAdapter adapter;
    private File currentDirectory;
    private String currentTitle = "";
    private ArrayList<HistoryEntry> history = new ArrayList<>();
    private ArrayList<TrackInfo> items = new ArrayList<>();
    /**
     * Only entries accepted by this filter are listed.
     */
    private final SubstringFilter fileFilter = new SubstringFilter("srt");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
    }

    @Override
    protected void initViews() {
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(4));
        adapter = new MediaAdapter(this, items, this);
        // The storage root is loaded before the adapter is set on the view.
        loadRootDirectory();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back goes up one level, restoring its title and scroll position. An empty title falls
        // back to the fileExplorer string. With an empty history, the activity closes with
        // RESULT_CANCELED.
        if (history.size() > 0) {
            HistoryEntry currentDir = history.remove(history.size() - 1);
            currentTitle = currentDir.title;
            if (TextUtils.isEmpty(currentTitle)) {
                currentTitle = getString(R.string.fileExplorer);
            }
            recyclerView.scrollToPosition(currentDir.scrollPosition);
            getSupportActionBar().setTitle(currentTitle);
            if (currentDir.directory != null) {
                loadDirectory(currentDir.directory);
            } else {
                loadRootDirectory();
            }
        } else {
            super.onBackPressed();
            setResult(RESULT_CANCELED, null);
        }
    }

    @Override
    public void onItemLongClick(View view, int pos) {
    }

    @Override
    public void onItemClick(View view, int pos) {
        TrackInfo currentTrack = items.get(pos);
        File newFile = currentTrack.file;
        if (newFile == null) {
            // An item without a file acts as an "up" entry. This assumes history is not empty;
            // otherwise remove(-1) throws.
            HistoryEntry entry = history.remove(history.size() - 1);
            currentTitle = entry.title;
            getSupportActionBar().setTitle(currentTitle);
            if (entry.directory != null) {
                loadDirectory(entry.directory);
            } else {
                loadRootDirectory();
            }
        } else if (newFile.isDirectory()) {
            // Save current details on the history stack
            HistoryEntry historyEntry = new HistoryEntry();
            // The current level is saved before loading, but it is pushed only if the load
            // succeeds. A folder that cannot be listed therefore leaves the history, directory and
            // title unchanged.
            historyEntry.directory = currentDirectory;
            historyEntry.title = currentTitle.toString();
            historyEntry.scrollPosition = layoutManager.findFirstVisibleItemPosition();
            getSupportActionBar().setTitle(currentTitle);
            // loadDirectory will return false if it can't read the current directory
            if (loadDirectory(newFile)) {
                history.add(historyEntry);
                currentTitle = currentTrack.title;
                getSupportActionBar().setTitle(currentTitle);
            }
        } else {
            // Pass the chosen file back
            Intent output = new Intent();
            // The File goes back as a Serializable extra.
            output.putExtra("DEFAULT_DATA", newFile);
            setResult(RESULT_OK, output);
            finish();
        }
    }

    private void loadRootDirectory() {
        // currentDirectory stays null only if the storage root cannot be listed.
        currentDirectory = null;
        items.clear();
        loadDirectory(Environment.getExternalStorageDirectory());
    }

    private boolean loadDirectory(File dir) {
        boolean success = false;
        File[] files = null;
        try {
            // listFiles returns null for a directory that cannot be read. A thrown exception is
            // logged to Crashlytics. Either way the current items are kept and false is returned.
            files = dir.listFiles(fileFilter);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (files != null) {
            currentDirectory = dir;
            // Clear the current items
            items.clear();
            // Sort the files: directories first, then by name
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File lhs, File rhs) {
                    if (lhs.isDirectory() != rhs.isDirectory()) {
                        return lhs.isDirectory() ? -1 : 1;
                    }
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            for (File file : files) {
                // Names starting with '.' are skipped, so a folder with only hidden entries shows
                // as empty.
                if (!file.getName().startsWith(".")) {
                    TrackInfo trackInfo = new TrackInfo();
                    trackInfo.playable = file.isDirectory();
                    trackInfo.title = file.getName();
                    trackInfo.file = file;
                    if (file.isDirectory()) {
                        trackInfo.id = R.drawable.ic_file_explorer;
                        trackInfo.image = getString(R.string.folder);
                    } else {
                        trackInfo.image = getString(R.string.subtitle);
                    }
                    items.add(trackInfo);
                }
            }
            if (items.size() == 0) {
                recyclerView.invalidateItemDecorations();
            }
            adapter.notifyDataSetChanged();
            // An empty listing still counts as success.
            success = true;
        }
        return success;
    }

    /**
     * Saved state of one level. A null directory reloads the storage root.
     */
    private class HistoryEntry {
        File directory;
        String title;
        int index;
        int offset;
        int scrollPosition;
    }
}
