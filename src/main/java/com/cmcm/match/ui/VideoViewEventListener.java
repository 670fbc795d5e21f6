/*
 * Declares no methods, so implementing it requires no members.
 */
package com.cmcm.match.ui;

public interface VideoViewEventListener {}
