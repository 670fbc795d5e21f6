// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): the Google+ API (retired). Its calls need a
// connected client, which never happens here: they throw IllegalStateException as the real ones do then.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    public static final Api<Object> API = new Api<>("Plus.API");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            checkConnected(client);
            return null;
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            checkConnected(client);
            return null;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            checkConnected(client);
        }

        public void revokeAccessAndDisconnect(GoogleApiClient client) {
            checkConnected(client);
        }
    }
}
