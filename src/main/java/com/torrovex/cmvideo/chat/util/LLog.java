/*
 * Declares an empty class with no fields or methods.
 */
package com.torrovex.cmvideo.chat.util;

public class LLog {
}
