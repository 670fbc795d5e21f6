/*
 * Callback that returns two probabilities, one for send and one for show, each for an int pref.
 */
package com.torrovex.cmvideo.chat.msgcontent;

public interface IRoomStateCallback {
    double probabilityOfSend(int pref);

    double probabilityOfShow(int pref);
}
