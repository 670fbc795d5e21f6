/*
 * Declares an empty class with no fields or methods.
 */
package com.cmcm.match;

public class Configs {
}
