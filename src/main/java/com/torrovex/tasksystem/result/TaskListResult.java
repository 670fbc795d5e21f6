/*
 * Holds the Gson-mapped task list response. parse deserializes it and passes the status to
 * AccessTokenResult.checkToken. Any exception, including one from a null result, makes it return
 * null. isSuccess accepts only status 200, and setError forces a failing status.
 */
package com.torrovex.tasksystem.result;

import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.request.result.AccessTokenResult;
import com.torrovex.db.Keepbase;

import java.util.ArrayList;

public class TaskListResult implements Keepbase {
	public String sOriginData;
	
	/**
	 * Private, but Gson still fills these fields by reflection.
	 */
	private int status;
	private String msg;
	public ArrayList<Data> data;
	
	public static TaskListResult parse(String content) {
		try {
			Gson gson = new Gson();
			TaskListResult r = gson.fromJson(content, TaskListResult.class);
			AccessTokenResult.checkToken(r.status);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	public boolean isSuccess(){
		if(status == 200){
			return true;
		}
		return false;
	}
	
	public void setError() {
		// 1 is not 200, so isSuccess is false after this call.
		status = 1;
	}
	
	/**
	 * Mostly String fields, filled as Gson maps them from each list entry.
	 */
	public class Data implements Keepbase {
		public String id;
		public String icon;
		public String title;
		public String desc;
		public String task;
		public String gold;
		public String status;
		public String order;
		public String loop;
		public String pace;
		public int type;
		public int loopcount;
		public int pacecount;
		public String addgold;
	}
}
