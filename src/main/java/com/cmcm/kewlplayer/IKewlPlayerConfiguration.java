package com.cmcm.kewlplayer;

public interface IKewlPlayerConfiguration {
    boolean isEnabledA();
    boolean isEnabledB();
    boolean isEnabledC();
    float getScale();
    int findIndex(String key);
    int getValueH();
    int getValueG();
    int getValueI();
    int getValueF();
    int getValueJ();
    int getValueE();
}
