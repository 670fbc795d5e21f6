// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): the reward of a watched video.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
