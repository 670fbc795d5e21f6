/*
 * Empty class with no fields or methods beyond the default constructor.
 */
package com.cmcm.bodydance.utils.model;

public class STMobileFaceInfo {
}
