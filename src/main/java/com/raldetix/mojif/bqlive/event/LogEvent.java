/*
 * Holds one event's JSON text as the event logger queues and stores it.
 */
package com.raldetix.mojif.bqlive.event;

public class LogEvent
{
  public String json;
  
  LogEvent(String json)
  {
    this.json = json;
  }
}
