/*
 * Empty class with no fields; only its type carries meaning.
 */
package com.cmcm.pullnew.bean;

public class ReceiveTaskEvent {
}
