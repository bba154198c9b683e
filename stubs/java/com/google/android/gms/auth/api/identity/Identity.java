// Stand-in for Google sign-in's Identity API (Play services auth needs Google Play services,
// which this host lacks). The signed-in user has already granted access, so authorization gives
// an access token at once; tokens start with "standin-", which the Drive stand-in accepts.
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class Identity {
    private static String token;

    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient();
    }

    public static synchronized void clearToken(String cleared) {
        if (cleared != null && cleared.equals(token)) token = null;
    }

    private static synchronized String currentToken() {
        if (token == null) token = "standin-" + UUID.randomUUID();
        return token;
    }

    public static final class AuthorizationClient {
        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            return Tasks.forResult(new AuthorizationResult(currentToken()));
        }

        public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
            return new AuthorizationResult(currentToken());
        }
    }
}
