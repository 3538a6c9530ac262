package com.belrevex.magic.model.sports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A recorded GPS sport (personal_sport, gson to and from the server). A negative id marks a
 * record not yet uploaded. createTime and duration are in ms, distance in metres, type a Hobby id.
 */
public class PersonalSport implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private long createTime;
	private long duration;
	private long distance;
	private long calorie;
	private int type;
	private List<PersonalSportLocation> personalSportLocations = new ArrayList<PersonalSportLocation>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getDistance() {
		return distance;
	}
	public void setDistance(long distance) {
		this.distance = distance;
	}
	public long getCalorie() {
		return calorie;
	}
	public void setCalorie(long calorie) {
		this.calorie = calorie;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public List<PersonalSportLocation> getPersonalSportLocations() {
		return personalSportLocations;
	}
	public void setPersonalSportLocations(ArrayList<PersonalSportLocation> personalSportLocations) {
		this.personalSportLocations = personalSportLocations;
	}
}
