/*
 * Declares an empty class, EatGameUtil, with no fields or methods.
 */
package com.cmcm.game.util;

public class EatGameUtil {
}
