/*
 * Extends AdMob's native content ad loaded callback interface without adding any members.
 */
package com.cmcm.otherlibrary.advert.admob.listener

import com.google.android.gms.ads.formats.NativeContentAd

interface ExtendsOnContentAdLoadedListener : NativeContentAd.OnContentAdLoadedListener {
}
