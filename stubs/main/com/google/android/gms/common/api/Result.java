// Stand-in for Google Play services' com.google.android.gms.common.api.Result.
package com.google.android.gms.common.api;

/**
 * The final result of a call to a Play services API.
 */
public interface Result {
    Status getStatus();
}
