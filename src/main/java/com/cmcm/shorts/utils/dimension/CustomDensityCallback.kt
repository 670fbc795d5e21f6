/*
 * Listens for configuration changes and, whenever the new font scale is positive, passes the
 * application's current scaledDensity to DimenHelpter; low-memory calls are ignored.
 */
package com.cmcm.shorts.utils.dimension

import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration

/**
 * Used for listen the fontScale.
 */
class CustomDensityCallback(private val application: Application) : ComponentCallbacks {

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig!!.fontScale > 0) {
            DimenHelpter.setCustomDensity(application.resources.displayMetrics.scaledDensity)
        }
    }

    override fun onLowMemory() {

    }
}
