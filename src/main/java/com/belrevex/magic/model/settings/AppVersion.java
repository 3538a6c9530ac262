/*
 * Carries the details of an available app release: version name and code, a facility string, the
 * download URL, a list of change notes, a creation time and a 0/1 forced-update flag. Most fields
 * have plain getters and setters. addUpdateDescList is the one method with logic: it builds the
 * change-note list on first use and skips entries already present.
 */
package com.belrevex.magic.model.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppVersion implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;
	private String newVersion;
	//required
	private String facility;
	//required
	public String updateUrl;
	//required
	public List<UpdateDesc> updateDescList;
	//required
	public String createTime;
	//required
    private int versionCode;
	// 0,1；0：不需要强制升级；1：需要强制升级
	private int isForcedUpdating;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNewVersion() {
		return newVersion;
	}
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public String getFacility() {
		return facility;
	}
	public void setFacility(String facility) {
		this.facility = facility;
	}
	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
	public List<UpdateDesc> getUpdateDescList() {
		return updateDescList;
	}
	public void setUpdateDescList(List<UpdateDesc> updateDescList) {
		this.updateDescList = updateDescList;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	/**
	 * 添加更新信息
	 */
	public void addUpdateDescList(UpdateDesc updateDesc){
		// The contains check sees every item already added.
		if(this.getUpdateDescList() == null){
			// Creates the list on demand, so the first call works even when nothing was ever set
			// or a null list was passed to setUpdateDescList.
			this.setUpdateDescList(new ArrayList<UpdateDesc>());
		}
		// contains relies on UpdateDesc.equals, so that method decides what counts as a duplicate;
		// a duplicate is dropped without notice.
		if(!this.getUpdateDescList().contains(updateDesc)){
			// getUpdateDescList() must return a mutable list; this method creates one only when it is
			// missing.
			this.getUpdateDescList().add(updateDesc);
		}
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public int getIsForcedUpdating() {
		return isForcedUpdating;
	}
	public void setIsForcedUpdating(int isForcedUpdating) {
		this.isForcedUpdating = isForcedUpdating;
	}
}
