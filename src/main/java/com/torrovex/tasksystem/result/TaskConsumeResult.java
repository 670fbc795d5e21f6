/*
 * Holds the Gson-mapped response of a task consume request. parse deserializes it, passes status
 * to AccessTokenResult.checkToken and returns null for any exception, so null content makes r null
 * and the resulting exception also yields null.
 */
package com.torrovex.tasksystem.result;

import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.request.result.AccessTokenResult;
import com.torrovex.db.Keepbase;

public class TaskConsumeResult implements Keepbase {
	public int status;
	public String msg;
	public Data data;
	public int hashcode;
	public String tid;
	
	public static TaskConsumeResult parse (String content) {
		try {
			Gson gson = new Gson();
			TaskConsumeResult r = gson.fromJson(content, TaskConsumeResult.class);
			AccessTokenResult.checkToken(r.status);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	public void setTid(String tid) {
		
		this.tid = tid;
	}

	public boolean isSuccess(){
		// Only status 200 counts as success.
		if(status == 200 ){
			return true;
		}
		return false;
	}
	
	public void setError() {
		// 1 is not 200, so isSuccess is false after this call.
		status = 1;
	}
	
	public void setHashcode(int hashcode) {
		this.hashcode = hashcode;
		
	}
	
	public static class Data implements Keepbase {
		public int gold;
		public int task;
	}
}
