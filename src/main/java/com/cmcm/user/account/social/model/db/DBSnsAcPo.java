/*
 * Holds one record as eight String fields on top of DBKeep. Each field has a plain getter and
 * setter pair, and none of them checks or converts its value, so nulls and empty strings pass
 * through unchanged.
 */
package com.cmcm.user.account.social.model.db;

import com.torrovex.db.DBKeep;

public class DBSnsAcPo extends DBKeep {
	private String snsName;
	private String uid;
	private String snsUid;
	private String userName;
	/**
	 * Kept as text rather than a boolean, like isPublic.
	 */
	private String bindStatus;
	private String snsAccessToken;

	private String isPublic;
	private String snsLink;

	/**
	 * Leaves every field null until the setters fill them.
	 */
	public DBSnsAcPo() {
	}

	/**
	 * Arguments follow this signature, not the field order: snsLink comes fifth and snsAccessToken
	 * sixth, so swapping two of these strings still compiles.
	 */
	public DBSnsAcPo(String snsName, String uid, String snsUid,
			String userName, String snsLink, String snsAccessToken,
			String bindStatus, String isPublic) {
		this.snsName = snsName;
		this.uid = uid;
		this.snsUid = snsUid;
		this.userName = userName;
		this.snsLink = snsLink;
		this.snsAccessToken = snsAccessToken;
		this.bindStatus = bindStatus;
		this.isPublic = isPublic;
	}

	public String getSnsName() {
		return snsName;
	}

	public void setSnsName(String snsName) {
		this.snsName = snsName;
	}

	public String getSnsLink() {
		return snsLink;
	}

	public void setSnsLink(String snsLink) {
		this.snsLink = snsLink;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSnsUid() {
		return snsUid;
	}

	public void setSnsUid(String snsUid) {
		this.snsUid = snsUid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBindStatus() {
		return bindStatus;
	}

	public void setBindStatus(String bindStatus) {
		this.bindStatus = bindStatus;
	}

	public String getSnsAccessToken() {
		return snsAccessToken;
	}

	public void setSnsAccessToken(String snsAccessToken) {
		this.snsAccessToken = snsAccessToken;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

}
