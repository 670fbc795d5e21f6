/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.cmcm.user;

public class TencentTokenConfigs {
}
