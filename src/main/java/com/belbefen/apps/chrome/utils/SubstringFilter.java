/*
 * Accepts a name if its lowercase form contains any pattern, or if it is a directory.
 */
package com.belbefen.apps.chrome.utils;

import java.io.File;
import java.io.FilenameFilter;

public class SubstringFilter implements FilenameFilter {
	private String[] patterns;
	public SubstringFilter(String... patterns) {
		this.patterns = patterns;
	}
	@Override
	public boolean accept(File dir, String filename) {
		boolean result = false;
		for (String pattern : patterns) {
			// Patterns must already be lowercase to match letters. With no patterns, nothing is
			// accepted, not even directories.
			boolean endsWith = filename.toLowerCase().contains(pattern);
			if (endsWith || new File(dir, filename).isDirectory()) {
				result = true;
			}
		}
		return result;
	}
}
