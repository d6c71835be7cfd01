/*
 * Gson-mapped wrapper for a JSON object whose "friendList" array becomes a list of FbFriend. The
 * list stays null when that key is missing.
 */
package com.raltero.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FacebookFriends 
{

	@SerializedName("friendList")
	@Expose
	private List<FbFriend> friendList = null;

	public List<FbFriend> getFriendList() {
		return friendList;
	}

	public void setFriendList(List<FbFriend> friendList) {
		this.friendList = friendList;
	}
	
	
}
