/*
 * Declares an empty class, so an instance carries only its type.
 */
package com.torrovex.cmvideo.chat.event;

public class LiveCoverChangeEvent {
}
