package com.belrevex.magic.model.social;

import com.belrevex.magic.model.sports.Measure;

import java.util.ArrayList;

/**
 * An event of the home feed (t_magicevent). busId is the id of what it tells of (a training
 * day's Excution); dayIndex the day it belongs to. participants, imageList, measure and tracks
 * are stored serialized.
 */
@SuppressWarnings("rawtypes")
public class MagicEvent {
	private MagicEventType eventType;
	private long time;
	private long creater;
	private String content;
	private ArrayList participants;
	private ArrayList imageList;
	private Measure measure;
	private ArrayList tracks;
	private UserStatus createrStatus;
	private int busId;
	private int dayIndex;

	public MagicEventType getEventType() {
		return eventType;
	}
	public void setEventType(MagicEventType eventType) {
		this.eventType = eventType;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getCreater() {
		return creater;
	}
	public void setCreater(long creater) {
		this.creater = creater;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public ArrayList getParticipants() {
		return participants;
	}
	public void setParticipants(ArrayList participants) {
		this.participants = participants;
	}
	public ArrayList getImageList() {
		return imageList;
	}
	public void setImageList(ArrayList imageList) {
		this.imageList = imageList;
	}
	public Measure getMeasure() {
		return measure;
	}
	public void setMeasure(Measure measure) {
		this.measure = measure;
	}
	public ArrayList getTracks() {
		return tracks;
	}
	public void setTracks(ArrayList tracks) {
		this.tracks = tracks;
	}
	public UserStatus getCreaterStatus() {
		return createrStatus;
	}
	public void setCreaterStatus(UserStatus createrStatus) {
		this.createrStatus = createrStatus;
	}
	public int getBusId() {
		return busId;
	}
	public void setBusId(int busId) {
		this.busId = busId;
	}
	public int getDayIndex() {
		return dayIndex;
	}
	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}
}
