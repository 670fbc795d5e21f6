package com.cmcm.webimage;

public final class BuildConfig {
}
