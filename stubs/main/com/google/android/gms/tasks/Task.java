// Stand-in for Google Play services' com.google.android.gms.tasks.Task.
package com.google.android.gms.tasks;

/**
 * An asynchronous operation; listeners see it once it is complete.
 */
public abstract class Task<TResult> {
    public abstract boolean isSuccessful();
}
