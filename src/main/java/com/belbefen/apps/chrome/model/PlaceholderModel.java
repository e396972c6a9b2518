/*
 * Empty model class; it declares no fields or methods at all.
 */
package com.belbefen.apps.chrome.model;

public class PlaceholderModel {
}
