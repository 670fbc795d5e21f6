/*
 * Carries a result code. isSucceeded, isKicked and isBanned each test it against one value, so any
 * other code makes all three false.
 */
package com.torrovex.cmvideo.chat.event;

public class BaseEvent
{
   protected int code;
   
   public BaseEvent(int code)
   {
      this.code = code;
   }
   
   public final boolean isSucceeded()
   {
      return code == 0;
   }
   
   public final boolean isKicked()
   {
      return code == 102;
   }
   
   public final boolean isBanned()
   {
      return code == 101;
   }

   public final int getCode() {
       return code;
   }

}
