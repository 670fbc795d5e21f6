/*
 * Detection result: a body count plus an array of per-body key-point data.
 */
package com.cmcm.bodydance.utils;

import com.cmcm.bodydance.utils.model.STMobileBodyInfo;

public class STHumanAction {

    public int count;
    public STMobileBodyInfo[] bodyInfos;

}
