/*
 * Runs the main browsing screen: a navigation drawer lists built-in providers and any provider
 * services found through an intent action, and each is shown as a fragment in the content area.
 * loadContent runs after the media controller connects, on every new intent and on every cast
 * route selection. It asks for a device first; after that it either opens the startup provider
 * chosen by the "OPEN_APP" preference or searches the intent's media id and offers play or
 * enqueue. pendingItem holds an item tapped while no route was selected, until onCastRouteSelected
 * plays it.
 */
package com.belbefen.apps.chrome.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.fragments.MediaListFragment;
import com.belbefen.apps.chrome.activities.fragments.MediaTabsFragment;
import com.belbefen.apps.chrome.activities.fragments.MusicFragment;
import com.belbefen.apps.chrome.activities.providers.AllScreenMediaInterface;
import com.belbefen.apps.chrome.utils.PlayEnqueueDialog;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaBrowserActivity extends BaseActivity {
    private LinearLayout dragView;
    /**
     * Header label in the drawer, refreshed each time the drawer opens.
     */
    private TextView deviceNameView;
    /**
     * Set by onPlayWithoutRoute and cleared once it has been played on a device.
     */
    private MediaBrowserCompat.MediaItem pendingItem;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The drawer icon stands in for the usual up arrow.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }
    }

    @Override
    protected void initContent() {
        dragView = (LinearLayout) findViewById(R.id.dragView);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header view 0 is the drawer's only header, which holds the selected device name.
        deviceNameView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.selectedDeviceName);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(
                new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // The route is read each time the drawer opens, so the label always shows
                        // the current selection, including the default route when no device is
                        // chosen.
                        MediaRouter mMediaRouter = MediaRouter.getInstance(MediaBrowserActivity.this);
                        MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute();
                        deviceNameView.setText(selectedRoute.getName());
                    }
                });
        populateProviderMenu();
    }

    @Override
    protected void onMediaControllerConnected() {
        // The intent search inside loadContent needs the connected media browser.
        loadContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that loadContent reads the new data instead of the
        // original launch intent.
        setIntent(intent);
        loadContent();
    }

    @Override
    protected void onCastRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        // Playback happens only on a real device. The item is cleared so later route changes do
        // not replay it.
        if (pendingItem != null && !route.isDefault()) {
            MediaControllerCompat.getMediaController(this).getTransportControls().playFromMediaId(pendingItem.getMediaId(), null);
            pendingItem = null;
        }
        // After a device is chosen, loadContent gets past its chooser check and shows content.
        loadContent();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The settings entry opens SettingsActivity. Every other navigation id is passed to
        // selectProvider.
        if (item.getItemId() == R.id.dummy_ae_122) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else {
            selectProvider(item.getItemId());
        }

        drawerLayout.closeDrawer(Gravity.START);
        return super.onOptionsItemSelected(item);
    }

    private void selectProvider(int itemId) {

        // Saved even for ids the switch does not handle, so the "OPEN_APP" value "0" reopens the
        // last provider on the next start.
        preferences.edit().putInt("LAST_PROVIDER", itemId).apply();

        switch (itemId) {
            case R.id.gallery:
                // The title string also serves as the fragment tag. For example, gallery maps to
                // the local gallery URI, which openProvider turns into a MediaTabsFragment.
                openProvider(getString(R.string.gallery), "content://com.belbefen.apps.chrome.providers.local.gallery", getString(R.string.gallery));

                break;
            case R.id.audio:
                openProvider(getString(R.string.audio), "content://com.belbefen.apps.chrome.providers.local.audio", getString(R.string.audio));
                break;
            case R.id.history:
                openProvider(getString(R.string.history), "content://com.belbefen.apps.chrome.providers.recent", getString(R.string.history));
                break;
            case R.id.explorer: {
                openProvider(getString(R.string.fileExplorer), "content://com.belbefen.apps.chrome.providers.filesExplorer", getString(R.string.fileExplorer));
                break;
            }
            case R.id.googleDrive: {
                openProvider(getString(R.string.googleDrive), "content://com.belbefen.apps.chrome.providers.gdrive", getString(R.string.googleDrive));
                break;
            }
            case R.id.googlePlus: {
                openProvider(getString(R.string.googlePlus), "content://com.belbefen.apps.chrome.providers.googlephotos", getString(R.string.googlePlus));
                break;
            }
            case R.id.dropBox:
                openProvider(getString(R.string.dropBox), "content://com.belbefen.apps.chrome.providers.dropbox", getString(R.string.dropBox));
                break;
            case R.id.servers:
                openProvider(getString(R.string.servers), "content://com.belbefen.apps.chrome.providers.upnp", getString(R.string.servers));
                break;
        }
    }

    public void showFragment(Fragment fragment) {
        commitFragment(fragment, "media");
    }

    public void commitFragment(Fragment fragment, String tag) {
        // commitAllowingStateLoss keeps commits made from asynchronous callbacks, such as service
        // connections or search results, from throwing after state is saved; such a commit can be
        // lost on restore.
        replaceFragment(fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public FragmentTransaction replaceFragment(Fragment fragment, String tag) {
        // Every fragment gets a non-null arguments Bundle that keeps any arguments it already had.
        Bundle args = new Bundle();
        if (fragment.getArguments() != null) {
            args.putAll(fragment.getArguments());
        }

        // Add arguments to the fragment
        fragment.setArguments(args);
        return super.replaceFragment(fragment, tag);

    }

    void populateProviderMenu() {
        Map<String, ResolveInfo> providersPackageName = new HashMap<>();
        Menu menu = navigationView.getMenu();

        PackageManager pm = getPackageManager();
        List<ResolveInfo> providers =
                pm.queryIntentServices(new Intent("com.belbefen.apps.chrome.providers.AllScreenProviders"), 0);
        for (ResolveInfo info : providers) {
            // Entries without service or application info cannot be bound and are skipped.
            if (info.serviceInfo == null) continue; // Bad provider
            if (info.serviceInfo.applicationInfo == null) continue; // Bad provider
            final String title = info.serviceInfo.loadLabel(pm).toString();
            Drawable icon = info.loadIcon(pm);
            // Keeps only services whose package name contains this app's package name.
            if (info.serviceInfo.packageName.contains(getPackageName()) == false) {
                continue;
            }
            // Added items have no id. Their own listener returns true, which consumes the click,
            // so onNavigationItemSelected never sees them.
            MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, title);
            menuItem.setIcon(icon);
            final ServiceInfo serviceInfo = info.serviceInfo;
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    connectProvider(title, serviceInfo);
                    return true;
                }
            });
            providersPackageName.put(title, info);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    /**
     * Binds only to read the provider uri, unbinds at once, then opens it with the tag "media". On
     * a RemoteException it unbinds too, and nothing is opened.
     */
    public void connectProvider(final String title, ServiceInfo info) {
        // Sets both the explicit component and the provider action on the bind intent.
        Intent intent = new Intent().setClassName(info.packageName, info.name);
        intent = intent.setAction("com.belbefen.apps.chrome.providers.AllScreenProviders");
        // BIND_AUTO_CREATE starts the provider service if it is not already running.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    AllScreenMediaInterface providerInterface = AllScreenMediaInterface.AllScreenMediaStub.asInterface(service);
                    Uri uri = providerInterface.getUri();
                    // The URI has already been read, so the service is released before the
                    // fragment is opened.
                    unbindService(this);
                    openProvider(title, uri.toString(), "media");
                } catch (RemoteException e) {
                    unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

    }

    /**
     * The two local URIs get dedicated fragments, tagged with their localized names. Every other
     * URI goes through the provider bundle and a MediaListFragment.
     */
    public void openProvider(String title, String uri, String tag) {
        if (TextUtils.equals(uri, "content://com.belbefen.apps.chrome.providers.local.gallery")) {
            Fragment fragment = new MediaTabsFragment();
            commitFragment(fragment, getString(R.string.gallery));
        } else if (TextUtils.equals(uri, "content://com.belbefen.apps.chrome.providers.local.audio")) {
            Fragment fragment = new MusicFragment();
            commitFragment(fragment, getString(R.string.audio));
        } else {
            commitFragment(createProviderFragment(title, uri, tag), tag);
        }
    }

    public MediaListFragment createProviderFragment(String title, String uri, String tag) {
        MediaListFragment fragment = new MediaListFragment();

        fragment.setArguments(loadProviderBundle(title, uri));


        return fragment;
    }

    public Bundle loadProviderBundle(String title, String uri) {
        // Asks the content provider behind the URI's authority for its "getProviderBundle" data.
        // The result becomes the list fragment's arguments.
        Bundle providerResult = getContentResolver().call(Uri.parse(uri), "getProviderBundle", null, null);


        // The fragment receives its source URI and title under the "URI" and "TITLE" keys, added
        // to whatever the provider returned.
        providerResult.putString("URI", uri);
        providerResult.putString("TITLE", title);
        return providerResult;
    }

    /**
     * Media id extraction follows the same rules as MainActivity: a web URL is used whole,
     * otherwise the file path that the uri names is used.
     */
    private void loadContent() {
        Intent intent = getIntent();
        String mediaId = null;
        if (TextUtils.isEmpty(intent.getDataString()) == false && Patterns.WEB_URL.matcher(intent.getDataString()).matches()) {
            mediaId = intent.getDataString();
        } else if (intent.getData() != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                mediaId = MediaUtils.pathOf(this, uri);
            }
        }

        // While route.isDefault() is true and no device has been chosen, asking for a device comes before
        // any content.
        if (isRouteChooserShown() == false && MediaRouter.getInstance(this).getSelectedRoute().isDefault()) {
            showRouteChooser();
            return;
        }

        if (TextUtils.isEmpty(mediaId)) {
            // The startup choice applies only while R.id.dummyLayout is empty, so content already
            // on screen is not replaced on a resume or a new intent.
            Fragment frame = getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
            if (frame == null) {

                // The preference is stored as a string. "0" reopens the last provider (gallery by
                // default), "2" opens history, and any other value, including the default "1",
                // opens the drawer.
                int selectedItem = Integer.parseInt(preferences.getString("OPEN_APP", "1"));

                if (selectedItem == 0) {
                    selectProvider(preferences.getInt("LAST_PROVIDER", R.id.gallery));

                } else if (selectedItem == 2) {
                    selectProvider(R.id.history);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        } else {
            // Clears the stored intent so later calls from route selection or a resume do not
            // search the same id again. The local variable still holds the old intent and its
            // extras.
            setIntent(new Intent());
            Bundle params = new Bundle();
            params.putString("FromIntent", mediaId);
            // Logs a "view_item" event carrying the requested id.
            getAnalytics().logEvent("view_item", params);
            final ProgressDialog progressDialog = MediaUtils.createProgressDialog(this, getString(R.string.loading_media));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

            // No dialog is shown or search started for a finishing activity.
            if (isFinishing()) return;
            progressDialog.show();
            getMediaBrowser().search(mediaId, intent.getExtras(), new MediaBrowserCompat.SearchCallback() {
                @Override
                public void onSearchResult(@NonNull String query, Bundle extras, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                    try {

                        if (isFinishing()) return;
                        progressDialog.dismiss();
                        // The device may have been disconnected while the search ran, so the route
                        // is checked again before offering playback.
                        if (MediaRouter.getInstance(MediaBrowserActivity.this).getSelectedRoute().isDefault()) {
                            showRouteChooser();
                        } else {
                            // Offers only the first result. Any exception, including one from an
                            // empty list, is only logged.
                            PlayEnqueueDialog ped = new PlayEnqueueDialog(MediaBrowserActivity.this, items.get(0));
                            ped.show();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    private boolean isRouteChooserShown() {
        // A chooser dialog is detected by its fragment tag, the same string MainActivity uses when
        // showing one.
        return getSupportFragmentManager().findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment") != null;
    }

    /**
     * Keeps the tapped item, opens the chooser and plays the item once a route is selected.
     */
    public void onPlayWithoutRoute(MediaBrowserCompat.MediaItem item) {
        pendingItem = item;
        showRouteChooser();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
