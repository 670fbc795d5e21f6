/*
 * Event with a message payload. The one-argument constructor uses code 0, which isSucceeded reads
 * as success. chatroomId stays null unless a caller sets it.
 */
package com.torrovex.cmvideo.chat.event;

import io.rong.imlib.model.MessageContent;

public class JoinChatroomEvent extends BaseEvent
{
   public String chatroomId = null;
   public MessageContent content;

   public JoinChatroomEvent(MessageContent content)
   {
      this(0, content);
   }

   public JoinChatroomEvent(int code, MessageContent content)
   {
      super(code);
      this.content = content;
   }
}
