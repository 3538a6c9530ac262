package com.belrevex.magic.model.personalTraining;

import java.io.Serializable;
import java.util.List;

/**
 * One exercise of a training day, read with the programmes (programmeList.data).
 */
public class Training implements Serializable {
	private static final long serialVersionUID = 1L;

	/** a numeric string */
	private String id;
	private String name;
	/** may be null */
	private String summary;
	private List<Diagram> diagramList;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public List<Diagram> getDiagramList() {
		return diagramList;
	}
}
