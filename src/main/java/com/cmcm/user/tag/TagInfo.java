package com.cmcm.user.tag;

/**
 * A tag (topic) the user can pick or open: its id, name and place in the list it came from.
 */
public class TagInfo {
    public String id;
    public String name;
    public int index;
}
