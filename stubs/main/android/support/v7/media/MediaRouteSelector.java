// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouteSelector (not served):
// the control categories a caller asks routes for.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    final List<String> mControlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean hasControlCategory(String category) {
        return mControlCategories.contains(category);
    }

    /** True when one of the filters has one of this selector's categories. */
    boolean matchesControlFilters(List<IntentFilter> filters) {
        for (IntentFilter filter : filters) {
            for (String category : mControlCategories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    public static final class Builder {
        private final ArrayList<String> mControlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // A null category is accepted here, unlike mediarouter, whose Builder throws
            // IllegalArgumentException.
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mControlCategories));
        }
    }
}
