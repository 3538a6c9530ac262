package com.belrevex.magic.model.personalTraining;

/**
 * A downloadable package of training videos (belrevex_data/offlinePackageList.data,
 * t_offline_package). state: 0 idle, 1 downloading, 2 paused, 3 complete; pauseReason: 0 the
 * user, 1 a mobile network, 2 none. Sizes are in bytes.
 */
public class OfflinePackage {
	private int type;
	private int size;
	private int currentSize;
	private int state;
	private int pauseReason;
	private String fileName;
	private String sizeStr;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getCurrentSize() {
		return currentSize;
	}
	public void setCurrentSize(int currentSize) {
		this.currentSize = currentSize;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getPauseReason() {
		return pauseReason;
	}
	public void setPauseReason(int pauseReason) {
		this.pauseReason = pauseReason;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getSizeStr() {
		return sizeStr;
	}
	public void setSizeStr(String sizeStr) {
		this.sizeStr = sizeStr;
	}
}
