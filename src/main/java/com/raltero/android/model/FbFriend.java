/*
 * Gson-mapped record of one friend entry: id, name, position, friend and lost flags, and a
 * sharePos integer, each read from the JSON key of the same name. @Expose matters only when Gson
 * is built with excludeFieldsWithoutExposeAnnotation, and even then every field here is included.
 */
package com.raltero.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FbFriend 
{
	@SerializedName("friend")
	@Expose
	private boolean friend;
	@SerializedName("id")
	@Expose
	private String id;
	@SerializedName("lost")
	@Expose
	private boolean lost;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("pos")
	@Expose
	private Position pos;
	@SerializedName("sharePos")
	@Expose
	private Integer sharePos;

	public boolean getFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getLost() {
		return lost;
	}

	public void setLost(boolean lost) {
		this.lost = lost;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Position getPos() {
		return pos;
	}

	public void setPos(Position pos) {
		this.pos = pos;
	}

	public Integer getSharePos() {
		return sharePos;
	}

	public void setSharePos(Integer sharePos) {
		this.sharePos = sharePos;
	}

}
