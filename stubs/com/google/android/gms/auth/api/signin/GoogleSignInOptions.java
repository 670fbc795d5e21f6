// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null, false);

    private final String idTokenClientId;
    private final String serverAuthCodeClientId;
    private final boolean email;

    private GoogleSignInOptions(String idTokenClientId, String serverAuthCodeClientId, boolean email) {
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
        this.email = email;
    }

    public static final class Builder {
        private String idTokenClientId;
        private String serverAuthCodeClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
            email = options.email;
        }

        /**
         * Keeps any ID unchecked; Play services throws on an empty ID, or on one unlike the ID
         * already given here or to requestServerAuthCode.
         */
        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestServerAuthCode(String clientId) {
            serverAuthCodeClientId = clientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, serverAuthCodeClientId, email);
        }
    }
}
