package com.belrevex.magic.model;

/**
 * A sport type the GPS sport screens offer, read from belrevex_data/hobbyList.data.
 * Ids: 1 walk, 2 run, 3 ride, 6 climb.
 */
public class Hobby {
	private int id;

	public int getId() {
		return id;
	}
}
