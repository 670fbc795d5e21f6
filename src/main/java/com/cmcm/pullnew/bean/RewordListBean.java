/*
 * Holds the record_text strings WheelBroadListMsg collects, in reply order.
 */
package com.cmcm.pullnew.bean;

import java.util.ArrayList;

public class RewordListBean {
	public ArrayList<String> list = new ArrayList<>();
}
