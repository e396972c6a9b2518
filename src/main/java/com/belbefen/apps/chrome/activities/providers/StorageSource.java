/*
 * Describes places media can be picked from. Each StorageSource holds a lookup key, a display
 * title, an optional permission, an icon resource and an optional activity class. createSources
 * builds a fixed set of four entries (file explorer, Google Drive, Dropbox and servers) from the
 * Context's string resources and returns them in a table keyed by title.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.content.Context;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.DropboxActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StorageSource {
    /**
     * Built as the package name, a slash and the localized title, e.g. "<package>/<title>", so it
     * changes with the device language.
     */
    private String key;
    private String title;
    /**
     * Android permission name the source needs, or null when none; among the built entries only
     * file explorer and Google Drive set one.
     */
    private String permission;
    private int iconRes;
    /**
     * Activity to open for the source; among the built entries only Dropbox has one, and the rest
     * leave it null.
     */
    private Class activityClass;

    /**
     * Titles become the map keys, so two resources with the same text would leave only the later
     * entry. Hashtable keeps no order, so callers cannot recover the creation order from it, and
     * it rejects null keys, so each title string must resolve.
     */
    public static Hashtable<String, StorageSource> createSources(Context context) {
        Hashtable<String, StorageSource> sourcesByTitle = new Hashtable();
        List<StorageSource> availableStorageList = new ArrayList<StorageSource>();
        StorageSource fileExplorer = new StorageSource();
        fileExplorer.key = new StringBuffer(context.getPackageName()).append("/").append(context.getString(R.string.fileExplorer)).toString();
        fileExplorer.title = context.getString(R.string.fileExplorer);
        fileExplorer.permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        fileExplorer.iconRes = R.drawable.ic_file_explorer;
        availableStorageList.add(fileExplorer);
        sourcesByTitle.put(fileExplorer.getTitle(), fileExplorer);
        StorageSource googleDrive = new StorageSource();
        googleDrive.key = new StringBuffer(context.getPackageName()).append("/").append(context.getString(R.string.googleDrive)).toString();
        googleDrive.title = context.getString(R.string.googleDrive);
        googleDrive.iconRes = R.drawable.ic_google_drive;
        googleDrive.permission = "android.permission.GET_ACCOUNTS";
        availableStorageList.add(googleDrive);
        sourcesByTitle.put(googleDrive.getTitle(), googleDrive);
        StorageSource dropBox = new StorageSource();
        dropBox.key = new StringBuffer(context.getPackageName()).append("/").append(context.getString(R.string.dropBox)).toString();
        dropBox.title = context.getString(R.string.dropBox);
        dropBox.iconRes = R.drawable.ic_dropbox;
        dropBox.activityClass = DropboxActivity.class;
        availableStorageList.add(dropBox);
        sourcesByTitle.put(dropBox.getTitle(), dropBox);
        StorageSource servers = new StorageSource();
        servers.key = new StringBuffer(context.getPackageName()).append("/").append(context.getString(R.string.servers)).toString();
        servers.title = context.getString(R.string.servers);
        servers.iconRes = R.drawable.ic_server;
        availableStorageList.add(servers);
        sourcesByTitle.put(servers.getTitle(), servers);
        return sourcesByTitle;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPermission() {
        return this.permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public Class getActivityClass() {
        return this.activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }
}
