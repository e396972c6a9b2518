package com.belbefen.apps.chrome.utils;

/**
 * Simple callback asking the implementer to update itself.
 */
public interface Updatable {
	void update();
}
