// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionManager. The app
// only declares a field of this type and never calls it.
package com.google.android.gms.cast.framework;

public class SessionManager {
}
