/*
 * Plain track record; image and mime start as empty strings rather than null.
 */
package com.belbefen.apps.chrome.model;

import java.io.File;

public class TrackInfo {
    public int id;
    public String title;
    public File file;
    public String image="";
    public String mime="";
    public boolean local;
    public boolean playable;
    public String path;
}
