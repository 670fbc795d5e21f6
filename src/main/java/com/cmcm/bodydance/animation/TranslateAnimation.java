/*
 * Translate animation with no values of its own; callers set only duration and startTime.
 */
package com.cmcm.bodydance.animation;

public class TranslateAnimation extends BaseAnimation {}
