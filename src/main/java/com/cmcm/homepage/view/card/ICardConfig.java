package com.cmcm.homepage.view.card;

/**
 * Marks a class as a home page card built by {@link CardFactory}.
 */
public interface ICardConfig {
}
