/*
 * An empty class that declares no fields or methods.
 */
package com.cmcm.user.checkin.presenter.bo;

public class AwardBO {
}
