/*
 * Lets the Cast framework build sessions for one category: each createSession call makes a new
 * CastSession with this provider's context and category. Reporting sessions as not recoverable
 * means earlier sessions are not resumed.
 */
package com.belbefen.apps.chrome.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionProvider;

public class CastSessionProvider extends SessionProvider {
    protected CastSessionProvider(Context context, String category) {
        super(context, category);
    }

    @Override
    public Session createSession(String sessionId) {
        return new CastSession(getContext(), getCategory(), sessionId);
    }

    @Override
    public boolean isSessionRecoverable() {
        return false;
    }
}
