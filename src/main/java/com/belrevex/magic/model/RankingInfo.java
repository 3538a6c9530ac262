package com.belrevex.magic.model;

/**
 * One row of the step ranking: order is the 1-based rank (above 1000: not ranked).
 */
public class RankingInfo {
	private int order;
	private String nickName;
	private int userId;
	private String headImagePath;
	private int steps;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getHeadImagePath() {
		return headImagePath;
	}

	public void setHeadImagePath(String headImagePath) {
		this.headImagePath = headImagePath;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}
}
