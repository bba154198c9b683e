// Stand-in for Google sign-in (Play services auth needs Google Play services, which this host
// lacks): clearing a token makes the next authorization issue a new one.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.identity.Identity;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static void clearToken(Context context, String token) {
        Identity.clearToken(token);
    }
}
