package com.cmcm.otherlibrary.advert.admob.listener

import com.google.android.gms.ads.AdListener

/**
 * The SDK's ad listener, open so a caller overrides only the events it needs.
 */
open class ExtendsAdListener : AdListener()
