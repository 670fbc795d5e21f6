/*
 * Declares an empty class; with no fields or methods, its instances carry only their type.
 */
package com.cmcm.battle.event;

public class BattlePublishEvent {
}
