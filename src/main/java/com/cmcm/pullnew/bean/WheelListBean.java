/*
 * Gathers wheel data: slots, pick-up buttons, amount details and string counters. The three lists
 * start empty rather than null until reassigned.
 */
package com.cmcm.pullnew.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 转盘列表
 */

public class WheelListBean {
    //转盘按钮数据
    public List<BitWheelInfo> list = new ArrayList<>();
    //领取按钮列表
    public List<PickUpBean> pickList = new ArrayList<>();

	public String cos_need;
	public String day_max;
	public String day_count;
	public String isFree;
	public String box_count;

	public List<FinaInfo> finaInfoList = new ArrayList<>();
	public String fina;
}
