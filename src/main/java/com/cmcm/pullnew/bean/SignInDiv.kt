/*
 * A BaseSignInItem with no fields of its own, built with a fixed constructor argument.
 */
package com.cmcm.pullnew.bean

class SignInDiv : BaseSignInItem(2)
