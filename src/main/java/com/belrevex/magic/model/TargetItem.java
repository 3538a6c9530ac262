package com.belrevex.magic.model;

/**
 * A result row of a finished training day: its icon (a drawable id) and the training's name.
 */
public class TargetItem {
	private int id;
	private String name;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
