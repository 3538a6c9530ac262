package com.belrevex.magic.model.settings;

import java.io.Serializable;

/**
 * One line of a new version's release notes (gson, inside AppVersion.updateDescList).
 */
public class UpdateDesc implements Serializable {
	private static final long serialVersionUID = 1L;

	private String desc;

	public String getDesc() {
		return desc;
	}
}
