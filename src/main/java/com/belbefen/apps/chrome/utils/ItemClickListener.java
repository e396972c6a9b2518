package com.belbefen.apps.chrome.utils;

import android.view.View;

/**
 * Interface listening to click and long-click events on items.
 */
public interface ItemClickListener {
	void onItemClick(View view, int position);

	void onItemLongClick(View view, int position);

}
