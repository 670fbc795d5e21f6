/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.cmcm.user.admin.event;

public class AdminForbidOperateEvent {

}
