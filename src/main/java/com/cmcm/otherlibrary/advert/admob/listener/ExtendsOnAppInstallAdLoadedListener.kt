/*
 * Extends AdMob's native app-install ad loaded callback interface without adding members.
 */
package com.cmcm.otherlibrary.advert.admob.listener

import com.google.android.gms.ads.formats.NativeAppInstallAd

interface ExtendsOnAppInstallAdLoadedListener : NativeAppInstallAd.OnAppInstallAdLoadedListener{
}
