/*
 * Holds listeners in the order they were added, allows duplicates, and passes each one to a
 * callback.
 */
package com.belbefen.apps.chrome.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CallbackList<L> {
    private List<L> items = new ArrayList<L>();

    public void add(L item) {
        items.add(item);
    }

    public void forEachItem(Callback<L> callback) {
        // Iterating over a copy lets a callback add or remove listeners during the pass without a
        // ConcurrentModificationException; those changes take effect from the next pass.
        Iterator<L> iterator = new ArrayList<L>(items).iterator();
        while (iterator.hasNext()) {
            callback.onItem(iterator.next());
        }
    }

    public void remove(L item) {
        // Removes only the first equal entry.
        items.remove(item);
    }

    /**
     * Get the items collection.
     *
     * @return the items.
     */
    public List<L> getItems() {
        return items;
    }

    /**
     * Callback interface.
     * @param <L> list type parameter.
     */
    public static interface Callback<L> {
        public void onItem(L item);
    }
}
