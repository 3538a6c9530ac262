package com.belrevex.magic.model.personalTraining;

import java.io.Serializable;

/**
 * One illustrated step of a training, read with the programmes (programmeList.data).
 */
public class Diagram implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;
	/** image path, e.g. "diagram/leg.png"; the screen keeps the part after the first slash */
	private String image;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}
}
