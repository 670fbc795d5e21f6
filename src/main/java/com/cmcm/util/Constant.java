/*
 * Empty class with no members or behaviour.
 */
package com.cmcm.util;

public class Constant {

}
