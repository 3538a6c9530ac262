package com.belrevex.magic.model.shop;

import java.util.List;

/**
 * An order's shipping state: carrier code, tracking number, states and the events as text.
 */
public class LogisticsInfo {
	private String com;
	private String nu;
	private int state;
	private int status;
	private List<String> data;

	public void setCom(String com) {
		this.com = com;
	}

	public void setNu(String nu) {
		this.nu = nu;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<String> getData() {
		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}
}
