/*
 * Holds a start reply: an int status and counts, flags and ids as strings.
 */
package com.cmcm.pullnew.bean;

public class StartResBean {
    public int status;
    public String day_count;
    public String cos_count;
    public String fina;
    public String is_free;
    public String box_count;

	public String gift_id;
}
