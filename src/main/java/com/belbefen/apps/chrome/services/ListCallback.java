/*
 * Receives a loaded list of items of type T in one call.
 */
package com.belbefen.apps.chrome.services;

import java.util.List;

public interface ListCallback<T> {
    void onItemsLoaded(List<T> items);
}
