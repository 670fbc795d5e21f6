/*
 * Declares an empty class with no fields or methods.
 */
package com.torrovex.push.handler;

public class PushTimeUtils {
}
