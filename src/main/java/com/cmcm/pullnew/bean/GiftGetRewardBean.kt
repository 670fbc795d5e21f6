/*
 * Holds the money amount returned for a gift reward.
 */
package com.cmcm.pullnew.bean

data class GiftGetRewardBean(
        var money: String
)
