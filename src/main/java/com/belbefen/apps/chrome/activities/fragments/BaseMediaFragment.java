/*
 * Base for the media screens' fragments. It supplies the default shared preferences, turns on
 * options-menu callbacks and builds the view in a fixed order. onCreateView inflates the layout
 * named by the subclass's getLayoutId, stores it as rootView and only then calls initViews.
 * Because of that order, findView is valid from initViews on. getMediaBrowser assumes the host
 * activity is a MediaBrowserActivity.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.utils.MediaObject;

public abstract class BaseMediaFragment extends Fragment {
    protected MediaObject mediaObject;
    protected SharedPreferences preferences;
    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
                                                                            .getBaseContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return rootView;
    }

    abstract int getLayoutId();

    abstract void initViews();

    public View findView(int id) {
        // Throws a NullPointerException if called before onCreateView has set rootView.
        return rootView.findViewById(id);
    }

    /**
     * Start the given activity class.
     *
     * @param cls The activity to be started.
     */
    protected void launchActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    protected MediaBrowserActivity getMediaBrowser() {
        // An unchecked cast: a host of any other type throws ClassCastException here.
        return (MediaBrowserActivity) getActivity();
    }
}
