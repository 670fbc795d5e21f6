package com.cmcm.letter.message.rong;

/**
 * A message that can go out through the letter dispatcher (BaseMsg and its kinds).
 */
public interface Sendable {
}
