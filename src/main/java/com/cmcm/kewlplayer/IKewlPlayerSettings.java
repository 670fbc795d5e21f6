package com.cmcm.kewlplayer;

public interface IKewlPlayerSettings {
    // the player's overlay pixel format, e.g. "fcc-rv32"; empty for the default
    String getPixelFormat();
}
