/*
 * Plain holder of group counts, a limit and a name.
 */
package com.cmcm.letter.view.BO;

public class UserGroupQuota {
    public int groupCount;
    public int maxGroups;
    public int joinedCount;
    public int createdCount;
    public String quotaName;
}
