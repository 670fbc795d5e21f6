/*
 * Runnable that clears a stored guide setting through ConfigManager whenever it runs.
 */
package com.cmcm.user.personal.fragment

import com.cmcm.user.config.ConfigManager

class ClearInviteCosGuideTask : Runnable {
    override fun run() {
        ConfigManager.getInstance().clearUserInviteEarnCosGuide()
    }
}
