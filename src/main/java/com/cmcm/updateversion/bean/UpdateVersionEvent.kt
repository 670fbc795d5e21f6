/*
 * Carries one APK file path string as a serializable event object.
 */
package com.cmcm.updateversion.bean

import java.io.Serializable

class UpdateVersionEvent(var apkPath: String) : Serializable
