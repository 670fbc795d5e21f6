/*
 * Declares an empty class with no fields, members or behavior of its own.
 */
package com.cmcm.user.login.model

class SlipCheckPicBean {
}
