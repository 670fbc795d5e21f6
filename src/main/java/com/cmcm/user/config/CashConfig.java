/*
 * Declares no fields or methods, so it holds no configuration.
 */
package com.cmcm.user.config;

public class CashConfig {
}
