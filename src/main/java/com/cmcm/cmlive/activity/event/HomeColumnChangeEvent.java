/*
 * An empty class with no fields or methods; an instance carries nothing but its type.
 */
package com.cmcm.cmlive.activity.event;

public class HomeColumnChangeEvent {
}
