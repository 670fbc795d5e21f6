/*
 * Empty fragment class that adds nothing to BaseFra.
 */
package com.cmcm.user;

import com.cmcm.user.fra.BaseFra;

public class RecFbFriendsFra extends BaseFra{
}
