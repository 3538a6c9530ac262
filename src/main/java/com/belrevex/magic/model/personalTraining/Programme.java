/*
 * Describes a training plan as a serializable record: its id, name, list of training days, maximum
 * postpone count, a type code kept as a string, sex and icon. The static getProgrammeDesc turns
 * that type string into a display label built from the application's string resources, so it needs
 * MainApplication to be running.
 */
package com.belrevex.magic.model.personalTraining;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;

import java.io.Serializable;
import java.util.List;

public class Programme implements Serializable{
	private static final long serialVersionUID = 7240753075973179286L;
	/** 训练计划id*/
	private String id;
	/**一个日程中训练日的信息*/
	private List<TrainingDay> trainingDayList;
	/** 训练计划的名字*/
	private String name;
	/** 周期的天数*/
	private static final int DAYS_PER_PERIOD = 7;
	/**最多可延期的次数*/
	private int maxPostponeTimes;
	
	/**required 计划类型*/
	private String type;
	/**required 性别*/
	private int sex;
	
	/**required 计划的图标*/
	private String icon;
	
	
	/**
	 * Plan type codes that getProgrammeDesc compares against the number parsed from the type
	 * string.
	 */
	public static final int FATLOSS = 1;
	public static final int SHAPEUP = 2;
	public static final int GAINER = 3;
	public static final int ENHANCE = 4;
	public static final int OFFICE = 5;
	/**
	 * Integer.valueOf throws NumberFormatException for a null or non-numeric type. The result
	 * starts as the rookie-version text. Codes 1 to 4 put the plan's name in front of it, so "2"
	 * gives the shape-up text followed by the rookie text. Code 5 replaces it outright with the
	 * office text, and any other number returns the rookie text alone.
	 */
	public static String getProgrammeDesc(String type){
		int intType = Integer.valueOf(type);
		String programmeDesc = MainApplication.getInstance().getString(R.string.pt_plan_rookie_version);
		switch (intType) {
		case FATLOSS:
			programmeDesc = MainApplication.getInstance().getString(R.string.pt_plan_fatloss)+programmeDesc;
			break;
		case SHAPEUP:
			programmeDesc = MainApplication.getInstance().getString(R.string.pt_plan_shapeup)+programmeDesc;
			break;
		case GAINER:
			programmeDesc = MainApplication.getInstance().getString(R.string.pt_plan_gainer)+programmeDesc;
			break;
		case ENHANCE:
			programmeDesc = MainApplication.getInstance().getString(R.string.pt_plan_enhance)+programmeDesc;
			break;
		case OFFICE:
			programmeDesc = MainApplication.getInstance().getString(R.string.pt_plan_office2);
			break;
		default:
			break;
		}
		
		return programmeDesc;
	}
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public List<TrainingDay> getTrainingDayList() {
		return trainingDayList;
	}
	public void setTraningDayList(List<TrainingDay> trainingDayList) {
		this.trainingDayList = trainingDayList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getMaxPostponeTimes() {
		return maxPostponeTimes;
	}
	public void setMaxPostponeTimes(int maxPostponeTimes) {
		this.maxPostponeTimes = maxPostponeTimes;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public int getSex() {
		return sex;
	}


	public void setSex(int sex) {
		this.sex = sex;
	}
	
	
}
