/*
 * An empty class that declares no constants, fields or methods.
 */
package com.cmcm.user.checkin.presenter.utils;

public class CheckInConst {
}
