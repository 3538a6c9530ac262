package com.belrevex.magic.util;

import android.os.Environment;

/**
 * Paths and fixed tables shared across screens.
 */
public class Constant {

	/** Offline training packages are unpacked here; programme images are looked up under it. */
	public static final String BASE_DATA_DIR = Environment.getExternalStorageDirectory() + "/app_data/pt";

	/** Camera and crop temp files for the avatar. */
	public static final String PATH_IMAGE_DIR = Environment.getExternalStorageDirectory() + "/app_data/image";

	/** The programme list kept beside the unpacked training packages. */
	public static final String PATH_PROGRAMMELIST = BASE_DATA_DIR + "/programmeList.data";

	/**
	 * Step-target scale by age group (row 0: children and 60+, row 1: 13-19 and 41-59, row 2:
	 * 20-40), seven ascending marks each. The middle mark is the default target of the group,
	 * as SportDataTransferUtil.getStepByAge gives it.
	 */
	public static final int[][] STEP_SCALE = {
			{ 5000, 6000, 7000, 8000, 9000, 10000, 11000 },
			{ 7000, 8000, 9000, 10000, 11000, 12000, 13000 },
			{ 9000, 10000, 11000, 12000, 13000, 14000, 15000 } };
}
