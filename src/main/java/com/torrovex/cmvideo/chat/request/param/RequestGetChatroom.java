/*
 * Subclass of HttpMsg that adds no fields or behaviour of its own.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cm.common.http.HttpMsg;

public class RequestGetChatroom extends HttpMsg {
}
