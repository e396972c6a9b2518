// Stand-in for mediarouter-v7's android.support.v7.app.MediaRouteChooserDialogFragment (not
// served): a dialog listing the enabled routes that match its selector, with name, description
// and icon; tapping one selects it.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MediaRouteChooserDialogFragment extends DialogFragment {
    private MediaRouteSelector mSelector = new MediaRouteSelector.Builder().build();
    private MediaRouter mRouter;
    private RouteAdapter mAdapter;

    /** Routes change while the dialog shows: the list follows them, and a selection closes it. */
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismissAllowingStateLoss();
        }
    };

    public void setRouteSelector(MediaRouteSelector selector) {
        // A null selector is stored as given, and a new selector set while the dialog shows does
        // not re-register the callback. Mediarouter throws IllegalArgumentException on null and
        // passes a new selector on to a showing dialog.
        mSelector = selector;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mRouter = MediaRouter.getInstance(getContext());
        mAdapter = new RouteAdapter(getContext());
        refreshRoutes();
        // The title is a fixed English string here, while mediarouter takes it from a localized
        // resource.
        return new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAdapter.getItem(which).select();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        refreshRoutes();
    }

    @Override
    public void onStop() {
        mRouter.removeCallback(mCallback);
        super.onStop();
    }

    private void refreshRoutes() {
        mAdapter.clear();
        // Rows keep the router's order, while mediarouter's chooser sorts them by name.
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (!route.isDefault() && route.isEnabled() && route.matchesSelector(mSelector)) {
                mAdapter.add(route);
            }
        }
    }

    /** One row per route: icon, then name over description. */
    private static final class RouteAdapter extends ArrayAdapter<MediaRouter.RouteInfo> {
        RouteAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaRouter.RouteInfo route = getItem(position);
            Context context = getContext();
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            ImageView icon = new ImageView(context);
            if (route.getIconUri() != null) {
                icon.setImageURI(route.getIconUri());
            }
            row.addView(icon, new LinearLayout.LayoutParams(pad * 3, pad * 3));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            TextView name = new TextView(context);
            name.setTextSize(16);
            name.setText(route.getName());
            texts.addView(name);
            if (route.getDescription() != null) {
                TextView description = new TextView(context);
                description.setText(route.getDescription());
                texts.addView(description);
            }
            row.addView(texts);
            return row;
        }
    }
}
