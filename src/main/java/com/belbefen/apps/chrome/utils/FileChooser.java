/*
 * Shows a dialog listing one directory's entries, lets the user walk the directory tree, and
 * reports a chosen file or directory to registered listeners. loadDirectory sets currentDir and
 * fills entries. The item click handler resolves an entry against currentDir; for a directory it
 * reloads and opens a fresh dialog, otherwise it notifies the file listeners. In directories-only
 * mode, a positive button reports currentDir to the directory listeners. setDirectoriesOnly and
 * setExtensionFilter take effect only at the next loadDirectory, and the constructor has already
 * run one.
 */
package com.belbefen.apps.chrome.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileChooser {
    private final String tag = this.getClass().getName();
    private static final String PARENT_DIR_NAME = "..";
    /**
     * Activity in.
     */
    private final Activity activity;
    private CallbackList<FileListener> fileListeners = new CallbackList<FileListener>();
    private CallbackList<DirectoryListener> directoryListeners = new CallbackList<DirectoryListener>();
    /**
     * Browse dir.
     */
    private File currentDir;
    /**
     * Entries to show.
     */
    private String[] entries;
    private String extensionFilter;
    private boolean directoriesOnly;

    /**
     * Initialises new {@link FileChooser}.
     */
    public FileChooser(Activity activity, File startDir) {
        this.activity = activity;
        // A null or missing start directory falls back to the external storage root.
        if (startDir == null || !startDir.exists()) {
            startDir = Environment.getExternalStorageDirectory();
        }
        loadDirectory(startDir);
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentDir.getPath());

        if (directoriesOnly) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(tag, currentDir.getPath());
                    notifyDirectorySelected(currentDir);
                }
            });
        }
        builder.setItems(entries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = entries[which];
                // Navigate into the sub-directory
                File sel = resolveFile(fileName);
                // Entering a directory, including "..", rebuilds entries, closes this dialog and
                // opens a new one, because the shown dialog still holds the old entries array.
                if (sel.isDirectory()) {
                    loadDirectory(sel);
                    dialog.cancel();
                    dialog.dismiss();
                    show();
                } else {
                    notifyFileSelected(sel);
                }


            }

        });

        // builder.show() both creates and displays the dialog, so calling createDialog alone
        // already puts it on screen.
        return builder.show();
    }

    public void addFileListener(FileListener listener) {
        fileListeners.add(listener);
    }

    public void removeFileListener(FileListener listener) {
        fileListeners.remove(listener);
    }

    public void setDirectoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
    }

    public void addDirectoryListener(DirectoryListener listener) {
        directoryListeners.add(listener);
    }

    public void removeDirectoryListener(DirectoryListener listener) {
        directoryListeners.remove(listener);
    }

    /**
     * Show file selection dialog
     */
    public void show() {
        createDialog().show();

    }

    /**
     * Notify all file listeners about event.
     *
     * @param file selected file.
     */
    private void notifyFileSelected(final File file) {
        fileListeners.forEachItem(new CallbackList.Callback<FileListener>() {

            public void onItem(FileListener item) {
                item.onFileSelected(file);
            }
        });
    }

    /**
     * Notify all dir listeners about event.
     *
     * @param directory selected directory.
     */
    private void notifyDirectorySelected(final File directory) {
        directoryListeners.forEachItem(new CallbackList.Callback<DirectoryListener>() {

            public void onItem(DirectoryListener item) {
                item.onDirectorySelected(directory);
            }
        });
    }

    /**
     * Filter and load the entries for the given directory.
     *
     * @param dir dir to load content.
     */
    private void loadDirectory(File dir) {
        this.currentDir = dir;
        List<String> dirs = new ArrayList<String>();
        // A missing directory yields an empty list, without even "..".
        if (dir.exists()) {

            // ".." is offered only when a parent exists, so resolveFile never returns null for it.
            if (dir.getParentFile() != null) {
                dirs.add(PARENT_DIR_NAME);
            }
            String[] files = dir.list(new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Unreadable entries are hidden in every mode.
                    if (!sel.canRead()) {
                        return false;
                    } else {
                        if (directoriesOnly) {
                            return sel.isDirectory();
                        } else {
                            // With no filter, every readable entry passes. Otherwise a name passes
                            // if its lowercase form ends with the filter, and directories pass
                            // regardless. For example, the filter ".mp3" accepts "Song.MP3" and a
                            // folder named "music".
                            boolean endsWith = extensionFilter != null ? filename.toLowerCase().endsWith(extensionFilter) : true;
                            return endsWith || sel.isDirectory();
                        }
                    }
                }

            });
            for (String file : files == null ? new String[0] : files) { // null: the directory cannot be listed
                dirs.add(file);
            }
        }
        // ".." comes first, followed by the names in whatever order list() returns them, unsorted.
        // A directory that cannot be listed leaves only "..".
        entries = dirs.toArray(new String[]{});
    }

    /**
     * Resolve file of name.
     *
     * @param fileName name of file.
     * @return resolved file.
     */
    private File resolveFile(String fileName) {
        return fileName.equals(PARENT_DIR_NAME) ? currentDir.getParentFile() : new File(currentDir, fileName);
    }

    /**
     * Specifies file listener.
     */
    public static interface FileListener {
        void onFileSelected(File file);
    }

    /**
     * Directory listener.
     */
    public static interface DirectoryListener {
        void onDirectorySelected(File directory);
    }

    public void setExtensionFilter(String extensionFilter) {
        // The filter is lowercased once here, so the comparison in loadDirectory only has to
        // lowercase file names.
        this.extensionFilter = extensionFilter != null ? extensionFilter.toLowerCase() : extensionFilter;
    }
}
