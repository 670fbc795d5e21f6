// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): a Google+ profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    interface Image {
        String getUrl();
    }

    String getId();

    String getDisplayName();

    boolean hasGender();

    int getGender();

    boolean hasImage();

    Image getImage();
}
