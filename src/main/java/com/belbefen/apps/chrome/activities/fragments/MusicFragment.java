/*
 * Shows the local music library as four swipeable tabs: all songs, albums, artists and playlists.
 * The four list fragments are built once in onCreate through the media browser, each pointed at
 * its own local provider URI, and the pager adapter hands out those same instances. The tabs are
 * wired up only once external storage write permission is held. Until then initViews asks for it,
 * and a refusal brings up a dialog whose retry button runs the same check again.
 */
package com.belbefen.apps.chrome.activities.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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

public class MusicFragment extends BaseMediaFragment {

    private MediaListFragment songsFragment;
    private MediaListFragment albumsFragment;
    private MediaListFragment artistsFragment;
    private MediaListFragment playlistsFragment;

    private TabLayout tabLayout;

    @Override
    int getLayoutId() {
        return R.layout.fragment_music;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getMediaBrowser() must already be available here; the four fragments differ only in
        // their content URI.
        songsFragment = getMediaBrowser().createProviderFragment(getString(R.string.audio), "content://com.belbefen.apps.chrome.providers.local.allAudio", getString(R.string.audio));
        albumsFragment = getMediaBrowser().createProviderFragment(getString(R.string.audio), "content://com.belbefen.apps.chrome.providers.local.audioAlbum", getString(R.string.audio));
        artistsFragment = getMediaBrowser().createProviderFragment(getString(R.string.audio), "content://com.belbefen.apps.chrome.providers.local.audioArtist", getString(R.string.audio));
        playlistsFragment = getMediaBrowser().createProviderFragment(getString(R.string.audio), "content://com.belbefen.apps.chrome.providers.local.audioPlaylist", getString(R.string.audio));
    }

    @Override
    void initViews() {
        checkStoragePermission();
    }

    private void checkStoragePermission() {
        // Below Android 6.0 permissions are granted at install time, so the tabs are set up at
        // once without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            setupTabs();
        else {
            // The answer arrives in this fragment's onRequestPermissionsResult, which does not
            // look at the request code 100.
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE
            }, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first entry naming WRITE_EXTERNAL_STORAGE sets up the tabs; a denial, or
        // an empty result from an interrupted request, shows the dialog instead.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && WRITE_EXTERNAL_STORAGE.equals(permissions[0]))
            setupTabs();
        else
            showPermissionDialog(getString(R.string.permission_media_title), R.string.permission_media);
    }

    private void showPermissionDialog(String title, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(getString(messageResId));
        builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Retry repeats the whole check, so if the permission was granted elsewhere in the
                // meantime the tabs appear without a new prompt.
                checkStoragePermission();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog; the tabs stay empty until initViews runs again.
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findView(R.id.tabLayout);
        ViewPager viewPager = (ViewPager) findView(R.id.viewpager);
        // With four pages, a limit of 4 on each side covers every other page from any position,
        // since the farthest is 3 away. No tab's fragment is torn down while swiping.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MusicPagerAdapter(getChildFragmentManager()));
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    class MusicPagerAdapter extends FragmentStatePagerAdapter {
        private int[] titleResIds = {R.string.allSongs, R.string.albums, R.string.artist, R.string.playlist};

        public MusicPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to the fragments built in onCreate, in the same order as
            // titleResIds; any other position returns null, and getCount of 4 keeps the pager from
            // asking for one.
            MediaListFragment mediaListFragment = null;
            switch (position) {
                case 0:
                    mediaListFragment = songsFragment;
                    break;
                case 1:
                    mediaListFragment = albumsFragment;
                    break;
                case 2:
                    mediaListFragment = artistsFragment;
                    break;
                case 3:
                    mediaListFragment = playlistsFragment;
                    break;

            }
            return mediaListFragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titleResIds[position]);
        }
    }

}
