/*
 * Holds invite activity data that PullNewInviteInfoMessage fills through Gson, every value a
 * string plus the process steps. process starts as an empty list, and InviteBean is Serializable
 * too, so a whole instance can be serialized.
 */
package com.cmcm.pullnew.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PullInviteInfo implements Serializable{

	public String money;
	public String invitecode;
	public String actid;
	public String start_time;
	public String end_time;
	public String money_avg;
	public String money_total;
	public String is_input;
	public String friend_count;
	public String currentStep;
	public List<InviteBean> process = new ArrayList<>();


	public static class InviteBean implements Serializable{

		public String money;
		public String status;
		public String request_count;

	}
}
