/*
 * Declares an empty interface; implementing it adds no methods to a class.
 */
package com.torrovex.cmvideo.chat.vcall;

public interface IVCallDelegate {
}
