// Stand-in for mediarouter-v7's android.support.v7.app.MediaRouteActionProvider (not served):
// the menu item's cast button, which opens the dialog factory's route chooser. It follows the
// router's selected route: a placeholder of its own (a solid circle, grey with no receiver, green
// while casting) and a description naming the receiver.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

public class MediaRouteActionProvider extends ActionProvider {
    static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";

    private MediaRouteSelector mSelector = new MediaRouteSelector.Builder().build();
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private final MediaRouter mRouter;
    private ImageButton mButton;

    /** Selection changes reach the button. */
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshButton();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshButton();
        }
    };

    /** Made by the menu inflater from the item's actionProviderClass. */
    public MediaRouteActionProvider(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
        mRouter.addCallback(selector, mCallback, 0);
        refreshButton();
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    @Override
    public View onCreateActionView() {
        mButton = new ImageButton(getContext(), null, android.R.attr.actionButtonStyle);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooser(v.getContext());
            }
        });
        refreshButton();
        return mButton;
    }

    /** "Cast" while the default route (this phone) is selected, else "Casting to" the selected route. */
    private void refreshButton() {
        if (mButton == null) {
            return;
        }
        MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        boolean casting = !route.isDefault() && route.matchesSelector(mSelector);
        ShapeDrawable icon = new ShapeDrawable(new OvalShape());
        int size = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        icon.setIntrinsicWidth(size);
        icon.setIntrinsicHeight(size);
        icon.getPaint().setColor(casting ? 0xFF4CAF50 : 0xFFBDBDBD);
        mButton.setImageDrawable(icon);
        mButton.setContentDescription(casting ? "Casting to " + route.getName() : "Cast");
    }

    /** Shows the chooser unless it is already showing. */
    private void showChooser(Context context) {
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
            return;
        }
        MediaRouteChooserDialogFragment fragment = mDialogFactory.onCreateChooserDialogFragment();
        fragment.setRouteSelector(mSelector);
        fragment.show(fm, CHOOSER_FRAGMENT_TAG);
    }
}
