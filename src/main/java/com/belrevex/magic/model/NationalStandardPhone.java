package com.belrevex.magic.model;

/**
 * A phone model known to work with the audio bracelet (belrevex_data/nationalStandardPhoneList.data,
 * stored in t_national_standard_phone); device, model and product are matched against Build.
 */
public class NationalStandardPhone {
	private String name;
	private String device;
	private String model;
	private String product;

	public String getName() {
		return name;
	}

	public String getDevice() {
		return device;
	}

	public String getModel() {
		return model;
	}

	public String getProduct() {
		return product;
	}
}
