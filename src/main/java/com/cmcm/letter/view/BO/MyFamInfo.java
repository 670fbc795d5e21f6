/*
 * Plain holder grouping a status code, a GroupDetailBo, members and a time.
 */
package com.cmcm.letter.view.BO;

import com.cmcm.letter.data.UserInfo;

import java.util.List;

public class MyFamInfo {
    public int status;
    public GroupDetailBo groupDetail;
    public List<UserInfo> members;
    public long time;

}
