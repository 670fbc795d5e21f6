/*
 * Two-level group tag catalogue built once from string array resources. The holder class creates
 * the single instance, whose constructor runs loadTags. loadTags pairs each top-level name with an
 * id from topTagIds and attaches a child list built from the matching id array. getTagName
 * searches the resulting static groupTags list by id.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.view.BO.GroupTagInfo;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class GroupTagLocalConfig {

    /**
     * The instance is created when InnerClass is first initialised, which happens on the first
     * getInstance call, not when GroupTagLocalConfig itself loads.
     */
    public static class InnerClass {
        public static GroupTagLocalConfig instance = new GroupTagLocalConfig();
    }

    private GroupTagLocalConfig() {
        loadTags();
    }

    /**
     * Must run before getTagName or groupTags are used. Both are static and read the list without
     * initialising the holder, so before this call getTagName returns "" for every id.
     */
    public static GroupTagLocalConfig getInstance() {
        return InnerClass.instance;
    }
    /**
     * 一级分类id，顺序与 group_tags_name 对应
     */
    public final static int[] topTagIds = {
            100,
            200,
            300,
            400,
            500,
            600,
            700
    };
    public final static int[] makeFriendsTagIds = {
            101,
            102,
            103,
            104,
            105,
            106,
            107,
            108
    };
    public final static int[] livingTagIds = {
            201,
            202,
            203,
            204,
            205,
            206,
            207,
            208,
            209,
            210,
            211,
            212,
            213,
            214
    };
    public final static int[] interestsTagIds = {
            301,
            302,
            303,
            304,
            305,
            306,
            307,
            308,
            309,
            310,
            311,
            312
    };
    public final static int[] funsTagIds = {
            401,
            402,
            403,
            404,
            405,
            406,
            407,
            408
    };
    public final static int[] sportsTagIds = {
            501,
            502,
            503,
            504,
            505,
            506,
            507,
            508
    };
    public final static int[] outdoorTagIds = {
            601,
            602,
            603,
            604,
            605,
            606,
            607
    };
    public final static int[] industriesTagIds = {
            701,
            702,
            703,
            704,
            705,
            706,
            707,
            708,
            709,
            710
    };

    /**
     * Filled only by loadTags and never cleared; running loadTags a second time would append a
     * duplicate set.
     */
    public static List<GroupTagExpandableInfo> groupTags = new ArrayList<GroupTagExpandableInfo>();

    private static void loadTags(){

        String[] topTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name);
        String[] makeFriendsTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_make_friends_array);
        String[] livingTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_living_array);
        String[] interestsTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_interests_array);
        String[] funsTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_funs_array);
        String[] sportsTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_sports_array);
        String[] outdoorTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_outdoor_array);
        String[] industriesTagNames = BloodEyeApplication.getInstance().getResources().getStringArray(R.array.group_tags_name_industries_array);

        // topTagIds has seven entries, so the group_tags_name array must not be longer or
        // topTagIds[i] throws.
        int count = topTagNames.length;

        for (int i = 0; i < count; i++) {
            GroupTagExpandableInfo expandableInfo = new GroupTagExpandableInfo();
            GroupTagInfo info = new GroupTagInfo();
            info.id = topTagIds[i];
            info.name = topTagNames[i];

            expandableInfo.info = info;
            // The position selects the child arrays. Positions past 6 match no case and leave
            // children null, which getTagName skips.
            switch (i) {
                case 0:
                    expandableInfo.children = buildTagList(makeFriendsTagNames,makeFriendsTagIds);
                    break;
                case 1:
                    expandableInfo.children = buildTagList(livingTagNames,livingTagIds);
                    break;
                case 2:
                    expandableInfo.children = buildTagList(interestsTagNames,interestsTagIds);
                    break;
                case 3:
                    expandableInfo.children = buildTagList(funsTagNames,funsTagIds);
                    break;
                case 4:
                    expandableInfo.children = buildTagList(sportsTagNames,sportsTagIds);
                    break;
                case 5:
                    expandableInfo.children = buildTagList(outdoorTagNames,outdoorTagIds);
                    break;
                case 6:
                    expandableInfo.children = buildTagList(industriesTagNames,industriesTagIds);
                    break;
            }

            groupTags.add(expandableInfo);
        }

    }

    /**
     * Pairs names[i] with ids[i] in order; ids must be at least as long as names, and extra ids
     * are ignored.
     */
    private static List<GroupTagInfo> buildTagList(String[] names, int[] ids) {
        List<GroupTagInfo> result = new ArrayList<GroupTagInfo>();

        if (names == null || ids == null) {
            return result;
        }

        for (int i = 0; i < names.length; i++) {
            GroupTagInfo item = new GroupTagInfo();
            item.id = ids[i];
            item.name = names[i];
            result.add(item);
        }

        return result;
    }

    public static String getTagName(int id) {

        // Linear scan checking each parent id before its children. For example, 203 misses 100 and
        // its children, misses 200, then matches the third child of 200 and returns the third name
        // from group_tags_name_living_array.
        for (GroupTagExpandableInfo expInfo : GroupTagLocalConfig.groupTags) {

            GroupTagInfo info = expInfo.info;
            if (info.id == id) {
                return info.name;
            }

            List<GroupTagInfo> children = expInfo.children;
            if (children == null) {
                continue;
            }

            for (GroupTagInfo child : children) {
                if (child.id == id) {
                    return child.name;
                }
            }
        }

        // Unknown ids and an unfilled list both yield an empty string rather than null.
        return "";

    }

    /**
     * One top-level tag together with its child tags.
     */
    public static class GroupTagExpandableInfo {
        public GroupTagInfo info;
        public List<GroupTagInfo> children;
    }
}
