/*
 * Shows three tabs of local media, all, albums and videos, once storage permission is available.
 * The three list fragments are built in onCreate through the host activity; each gets a provider
 * content URI that differs only in its last segment (imageVideo, imageVideoAlbum, video) and uses
 * the gallery string for both text arguments. initViews starts a permission check. Where
 * permission is already held or not needed, the pager is set up at once. Otherwise the answer
 * arrives in onRequestPermissionsResult, which either sets up the tabs or shows a dialog whose
 * retry button repeats the check. The pager hands out the same three prebuilt fragments by
 * position.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.edevelopersmartscreen.R;

import java.util.ArrayList;
import java.util.List;

public class MediaTabsFragment extends BaseMediaFragment {
    private TabLayout tabLayout;
    private MediaListFragment allFragment;
    private MediaListFragment albumsFragment;
    private MediaListFragment videosFragment;

    @Override
    int getLayoutId() {
        return R.layout.fragment_music;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URI pieces join into one string; the empty piece adds nothing, so the result ends in
        // ".providers.local.imageVideo".
        allFragment =
                getMediaBrowser().createProviderFragment(getString(R.string
                                                                         .gallery),
                                                       "content://com" +
                                                               ".belbefen" +
                                                               ".apps" +
                                                               ".chrome" +
                                                               ".providers.local" +
                                                               "" +
                                                               ".imageVideo",
                                                       getString(R.string
                                                                         .gallery));
        albumsFragment =
                getMediaBrowser().createProviderFragment(getString(R.string
                                                                         .gallery),
                                                       "content://com" +
                                                               ".belbefen" +
                                                               ".apps" +
                                                               ".chrome" +
                                                               ".providers.local" +
                                                               "" +
                                                               ".imageVideoAlbum",
                                                       getString(R.string
                                                                         .gallery));
        videosFragment =
                getMediaBrowser().createProviderFragment(getString(R.string
                                                                         .gallery),
                                                       "content://com" +
                                                               ".belbefen" +
                                                               ".apps" +
                                                               ".chrome" +
                                                               ".providers" +
                                                               ".local" +
                                                               ".video",
                                                       getString(R.string
                                                                         .gallery));
    }

    /**
     * Initialize views for current fragment
     */
    @Override
    void initViews() {
        //check storage permission
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        // Below API 23 the permission is granted at install, so only newer versions ask at
        // runtime; 100 is the request code passed back to the result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat
                .checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            //call request method
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            //already have the permission, just navigate
            setupTabs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission is checked, since just one is requested. An empty result, as
        // when the request is interrupted, counts as a refusal and shows the dialog.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && Manifest.permission
                .WRITE_EXTERNAL_STORAGE
                .equals(permissions[0])) {
            setupTabs();
        } else {
            showPermissionDialog(getString(R.string.permission_media_title), R.string
                    .permission_media);
        }
    }

    private void showPermissionDialog(String title, int rationale) {
        //explain why the permission is needed and offer to ask again
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(getString(rationale));
        // Retry runs the whole check again, so permission granted in the meantime goes straight to
        // the tabs.
        builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findView(R.id.tabLayout);
        ViewPager viewPager = (ViewPager) findView(R.id.viewpager);
        // Uses the child fragment manager so the tab fragments belong to this fragment and not to
        // the activity.
        viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    class TabsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Unused by the adapter: pages come from the three fragment fields.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private int[] titleIds;

        {
            // Order must match getItem's cases: position 0 all, 1 albums, 2 videos.
            titleIds = new int[] {R.string.all, R.string.albums, R.string.videos};
        }

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = allFragment;
                    break;
                case 1:
                    fragment = albumsFragment;
                    break;
                case 2:
                    fragment = videosFragment;
                    break;
            }
            // Any position outside 0 to 2 returns null; getCount keeps the pager within that
            // range.
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titleIds[position]);
        }
    }
}
