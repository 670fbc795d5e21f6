package com.cmcm.user.tag;

/**
 * A '#' tag found in a text: its text and where it starts and ends (end inclusive).
 */
public class TagBean {
    public int start;
    public int end;
    public String name;
}
