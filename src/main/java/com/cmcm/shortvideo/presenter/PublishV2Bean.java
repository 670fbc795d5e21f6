/*
 * Serializable holder for four publish parameters, each defaulting to an empty string.
 */
package com.cmcm.shortvideo.presenter;

import java.io.Serializable;

/**
 * 上传投稿所需的一些参数
 */
public class PublishV2Bean implements Serializable {
	public String battleId = "";
	public String topicId = "";
	public String belongTo = "";
    public String gatherMusic = "";
}
