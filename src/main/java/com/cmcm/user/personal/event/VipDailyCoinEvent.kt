package com.cmcm.user.personal.event

/**
 * Posted when the daily VIP coins were collected; carries nothing.
 */
class VipDailyCoinEvent {
}
