/*
 * Shared base for the app's screens. onCreate sets up analytics, crash reporting, preferences and
 * a media router that looks for cast routes in one control category. setContentView wraps each
 * subclass layout in a common frame with a toolbar and a banner container, then calls the
 * subclass's initContent. While the activity is started it scans for routes and listens for
 * connectivity broadcasts: a newly found route may show a hint over the cast button, a selected
 * route is logged and passed to onCastRouteSelected, and a non-Wi-Fi network puts a notice in the
 * action bar subtitle. replaceFragment returns an uncommitted transaction, so callers must commit
 * it.
 */
package com.belbefen.apps.chrome.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belbefen.apps.chrome.views.ChooserDialogFragment;
import com.belbefen.apps.chrome.views.MediaRouteDialogFactory;

public abstract class AbstractBaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    public static final String CURRENT_MEDIA_DESCRIPTION = "com.belbefen.apps.musicplayer.CURRENT_MEDIA_DESCRIPTION";
    private static final int REQUEST_CODE = 1;
    /**
     * Never assigned in this class. onOptionsItemSelected treats null as "no drawer" and goes back
     * instead, but onNavigationItemSelected uses it without a null check, so a subclass that
     * receives navigation callbacks has to set it.
     */
    public DrawerLayout drawerLayout;
    public LinearLayout mainContainer;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected NavigationView navigationView;
    protected AdView adView;
    protected LinearLayout adsContainer;
    protected SharedPreferences preferences;
    private View contentView;
    private MediaRouteSelector routeSelector;
    private ActionBar actionBar;
    private MediaRouter mediaRouter;
    /**
     * Gets its action in onCreate; onStart registers the receiver with it, so that order must
     * hold.
     */
    private IntentFilter intentFilter = new IntentFilter();
    private IntroductoryOverlay introOverlay;
    private NetworkChangeReceiver networkReceiver;
    private FirebaseAnalytics analytics;
    /**
     * Registered in onStart and removed in onStop, so route events only arrive while the activity
     * is visible.
     */
    private final MediaRouter.Callback mediaRouterCallback =
            new MediaRouter.Callback() {
                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                    showCastOverlay();
                }

                @Override
                public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                    super.onRouteUnselected(router, route, reason);
                }

                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                    Bundle params = new Bundle();
                    // Logs the chosen route's description under the same name as the event, then
                    // hands the route to the subclass hook.
                    params.putString("DeviceSelected", route.getDescription());
                    getAnalytics().logEvent("DeviceSelected", params);
                    onCastRouteSelected(router, route);
                }
            };


    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before preferences are read and before any layout exists, so an override must not
        // touch preferences or views.
        readIntentExtras();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        Fabric.with(this, new Crashlytics());
        networkReceiver = new NetworkChangeReceiver();
        // The receiver ignores this broadcast's extras and asks ConnectivityManager for the active
        // network each time.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Only routes supporting this control category are scanned for and listed by the toolbar
        // button; showRouteChooser builds its own equal selector.
        routeSelector =
                new MediaRouteSelector.Builder()
                        .addControlCategory("com.belbefen.cast.category.ALLSCREEN")
                        .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The active-scan flag makes discovery search for devices while started; removing the
        // callback in onStop ends the scan.
        mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        if (networkReceiver != null) {
            // Paired with unregisterReceiver in onStop, which throws IllegalArgumentException for
            // a receiver that is not registered, so both calls must stay balanced.
            registerReceiver(networkReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaRouter.removeCallback(mediaRouterCallback);
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    // The banner runs only while the activity is in the foreground and is destroyed with it.
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The passed id never becomes the root. The base layout does, and the passed layout goes into
     * its container. inflateLayout needs the base views to exist, initToolbar then finds the
     * toolbar, and initContent runs last so the subclass sees everything.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(R.layout.activity_abstract_base);
        inflateLayout(layoutResId);
        initToolbar();
        initContent();
    }

    /**
     * Empty by default; subclasses override it to pull values from the launching Intent.
     */
    protected void readIntentExtras() {

    }

    /**
     * Called at the end of each setContentView, once the subclass layout, toolbar and banner are
     * in place.
     */
    protected abstract void initContent();

    protected void onCastRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The cast is unchecked, so the main menu's media_routes item must declare a
        // MediaRouteActionProvider or this line fails with a NullPointerException.
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider)
                        MenuItemCompat.getActionProvider(menu.findItem(R.id.media_routes));
        mediaRouteActionProvider.setDialogFactory(new MediaRouteDialogFactory());
        // Same selector as the scan, so the button's dialog lists the same routes that were
        // discovered.
        mediaRouteActionProvider.setRouteSelector(routeSelector);
        return super.onCreateOptionsMenu(menu);
    }

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With home-as-up on, tapping the icon arrives in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Calls AppCompatActivity's handler directly, skipping this class's override, so a drawer
        // item never triggers the home-button logic below.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without a drawer the home icon acts as back; with one it opens the drawer. Both
                // cases return true, so the event is consumed.
                if (drawerLayout == null) {
                    onBackPressed();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void launchActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    private void inflateLayout(int layoutResId) {
        LayoutInflater mInflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating without a parent drops the root element's layout_ attributes; the FrameLayout
        // gives it its default parameters when added.
        contentView = mInflater.inflate(layoutResId, null, false);
        adsContainer = (LinearLayout) findViewById(R.id.ads_container);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
        if (frameLayout != null) {
            // Clears earlier content so that a repeated setContentView replaces what was there
            // instead of stacking views.
            frameLayout.removeAllViews();
        }
        frameLayout.addView(contentView);
        // Runs after adsContainer is looked up, because initAds adds the banner to it.
        initAds();
    }

    public boolean isFirstRun() {
        // Defaults to true when the key is absent; nothing in this class writes FIRST_RUN.
        return preferences.getBoolean("FIRST_RUN", true);
    }

    /**
     * adsContainer is null until setContentView has run. GONE removes the container from layout,
     * so the content takes its space.
     */
    public void setAdsVisible(boolean adsVisible) {
        if (adsVisible) {
            adsContainer.setVisibility(View.VISIBLE);
        } else {
            adsContainer.setVisibility(View.GONE);
        }
    }

    private void initAds() {
        // Each inflation destroys the banner before it, then creates and loads a new one.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // SMART_BANNER sizes the ad to the screen width.
        adView.setAdSize(AdSize.SMART_BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adsContainer.addView(adView);
    }

    /**
     * Pushes to the back stack only when a tag is given and dummyLayout already holds a fragment.
     * Example: a first call with tag "a" finds the container empty and skips the back stack; a
     * second call with "b" adds it, so back returns to "a" instead of to an empty container. A
     * null tag never goes on the back stack.
     */
    public FragmentTransaction replaceFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (tag != null) {
            if (getSupportFragmentManager().findFragmentById(R.id.dummyLayout) != null) {
                transaction.addToBackStack(tag);
            }
        }
        transaction.replace(R.id.dummyLayout, fragment, tag);
        return transaction;
    }

    /**
     * An overlay already built is kept, so only one is ever attached and a route found later does
     * not take the hint away before the user has seen it. The hint only appears
     * when the route button is in the toolbar menu and visible, and setSingleTime limits it to one
     * showing.
     */
    private void showCastOverlay() {
        if (introOverlay != null) {
            return;
        }
        // toolbar is null before setContentView, so a route found that early shows no hint.
        if (toolbar != null) {
            MenuItem mediaRouteMenuItem = toolbar.getMenu().findItem(R.id.media_routes);
            if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
                introOverlay =
                        new IntroductoryOverlay.Builder(this, mediaRouteMenuItem)
                                .setTitleText(getString(R.string.touch_to_cast))
                                .setSingleTime()
                                .setOnOverlayDismissedListener(
                                        new IntroductoryOverlay.OnOverlayDismissedListener() {
                                            @Override
                                            public void onOverlayDismissed() {
                                                introOverlay = null;
                                            }
                                        })
                                .build();
                introOverlay.show();
            }
        }
    }

    public void showRouteChooser() {

        // commitAllowingStateLoss lets the dialog be added even after state is saved. Any
        // exception from the transaction is swallowed, so a failure just shows nothing.
        FragmentManager fm = getSupportFragmentManager();

        ChooserDialogFragment mediaRouteChooserDialogFragment = new ChooserDialogFragment();
        mediaRouteChooserDialogFragment.setRouteSelector(
                new MediaRouteSelector.Builder()
                        .addControlCategory("com.belbefen.cast.category.ALLSCREEN")
                        .build());
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(mediaRouteChooserDialogFragment,
                    "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    private void showWifiDialog() {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                finish();
                                break;
                            default:
                                break;
                        }
                        dialog.cancel();
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setCancelable(false)
                .setTitle(getString(R.string.wifi))
                .setMessage(getString(R.string.wifi_on))
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /**
     * An inner class, so it reads the activity's actionBar. Example: on mobile data, or with no
     * active network at all, the subtitle shows the disconnected text; on Wi-Fi it is cleared.
     * Before initToolbar has run, actionBar is null and the broadcast is ignored.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (actionBar == null) {
                return;
            }
            if ((activeNetwork != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
                actionBar.setSubtitle(null);
            } else {
                actionBar.setSubtitle(getString(R.string.wifi_dissconnected));
            }
        }
    }


}
