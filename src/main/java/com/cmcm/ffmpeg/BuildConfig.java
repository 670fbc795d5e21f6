package com.cmcm.ffmpeg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
