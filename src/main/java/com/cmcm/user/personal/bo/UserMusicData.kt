/*
 * Types the XListData list container to hold UserMusic items only.
 */
package com.cmcm.user.personal.bo

import com.welsalia.xbean.XListData

class UserMusicData : XListData<UserMusic>()
