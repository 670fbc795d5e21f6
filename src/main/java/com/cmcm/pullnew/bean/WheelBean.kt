package com.cmcm.pullnew.bean

/**
 *
 * @描述 显示摇奖数实体
 *
 */
class WheelBean(
        //显示的摇奖数
        var prize_wheel: String
) : BaseSignInItem(4)
