/*
 * A callback contract with one query, isActive, answered with a boolean.
 */
package com.cmcm.user;

public interface IActivityLifeCallBack {

	boolean isActive();

}
