// Stand-in for mediarouter-v7's android.support.v7.app.MediaRouteActionProvider (not served):
// the menu item's cast button, which opens the dialog factory's route chooser.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;
import android.widget.ImageButton;

public class MediaRouteActionProvider extends ActionProvider {
    static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";

    private MediaRouteSelector mSelector = new MediaRouteSelector.Builder().build();
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();

    /** Made by the menu inflater from the item's actionProviderClass. */
    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(getContext(), null, android.R.attr.actionButtonStyle);
        button.setImageResource(android.R.drawable.ic_menu_share);
        button.setContentDescription("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooser(v.getContext());
            }
        });
        return button;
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
