/*
 * Holds one process-wide density value in a companion object, starting at 0; setCustomDensity
 * overwrites it.
 */
package com.cmcm.shorts.utils.dimension

class DimenHelpter {
    companion object {
        private var customDensity = 0.0f

        /**
         * Stores the given [density].
         */
        fun setCustomDensity(density: Float) {
            DimenHelpter.customDensity = density
        }
    }

}
