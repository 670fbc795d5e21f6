/*
 * Empty container class whose only member is an empty inner class, STTime.
 */
package com.cmcm.bodydance.utils.model;

public class STImage {

    public class STTime {
    }
}
