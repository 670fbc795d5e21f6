/*
 * Declares EntryFactory, a class with no fields or methods.
 */
package com.torrovex.cmvideo.chat.manager.entry;

public class EntryFactory {
}
