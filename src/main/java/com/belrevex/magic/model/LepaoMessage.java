package com.belrevex.magic.model;

/**
 * A notification from the server (gson fills id, title, description, linkUrl); read and
 * userNotificationId come from the user's inbox row and are set after parsing.
 */
public class LepaoMessage {
	private int id;
	private String title;
	private String description;
	private String linkUrl;
	private boolean read;
	private int userNotificationId;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getUserNotificationId() {
		return userNotificationId;
	}

	public void setUserNotificationId(int userNotificationId) {
		this.userNotificationId = userNotificationId;
	}
}
