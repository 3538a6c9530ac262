package com.belrevex.magic.model.personalTraining;

import java.io.Serializable;
import java.util.List;

/**
 * One training day of a programme: its zero-based day offset in the plan and its trainings.
 */
public class TrainingDay implements Serializable {
	private static final long serialVersionUID = 1L;

	private int days;
	private List<Training> trainingList;

	public int getDays() {
		return days;
	}

	public List<Training> getTrainingList() {
		return trainingList;
	}
}
