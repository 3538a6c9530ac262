/*
 * Records one user's run of a training plan, linked to the plan by programmeId: when it began and
 * was created, the reminder times for working days and weekends, its list of executions, its
 * status and how many postponements remain. It is a serializable record with plain getters and
 * setters and enforces no rule between its fields.
 */
package com.belrevex.magic.model.personalTraining;

import java.io.Serializable;
import java.util.List;

public class Schedule implements Serializable{

	private static final long serialVersionUID = 3563005073272462435L;

    /** 周期的天数*/
    private static final int DAYS_PER_PERIOD = 7;
    
    /**required日程id*/
    private String id;    
   /** required计划id*/
    private String programmeId;
    
    /**required剩余可延期次数*/
    private int remainPostponeTimes = 3;
    
    
	/**required 日程开始的起始时间*/
    private long beginTime;  
    /**required 安排在工作日的提醒时间*/
    private long alermTimeInWorkingDay;
    /**required 安排在周末的提醒时间*/
    private long alermTimeInWeekend;
    /**required*/
    private long createTime;
    
    /**
     * Null until setExcutionList is called; the getter returns the stored list itself.
     */
    private List<Excution> excutionList;
    
    /**required
     * 1：放弃，2：完成，0：进行中*/
    private int status;
    
    /**
     * Status codes. An int field starts at 0, so a newly built Schedule reads as ONGOING until
     * setStatus changes it.
     */
    public static final int ONGOING = 0;
    public static final int GIVEUP = 1;
    public static final int COMPLETE = 2;
    
    public String getProgrammeId() {
        return programmeId;
    }
    public void setProgrammeId(String programmeId) {
        this.programmeId = programmeId;
    }
    
    public long getBeginTime() {
        return beginTime;
    }
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }
    public int getRemainPostponeTimes() {
        return remainPostponeTimes;
    }
    /**
     * There is no bounds check, so any value, including a negative one, is stored; a new instance
     * starts at 3 from the field initializer.
     */
    public void setRemainPostponeTimes(int remainPostponeTimes) {
        this.remainPostponeTimes = remainPostponeTimes;
    }
    public List<Excution> getExcutionList() {
        return excutionList;
    }
    public void setExcutionList(List<Excution> excutionList) {
        this.excutionList = excutionList;
    }
    public long getAlermTimeInWorkingDay() {
        return alermTimeInWorkingDay;
    }
    public void setAlermTimeInWorkingDay(long alermTimeInWorkingDay) {
        this.alermTimeInWorkingDay = alermTimeInWorkingDay;
    }
    public long getAlermTimeInWeekend() {
        return alermTimeInWeekend;
    }
    public void setAlermTimeInWeekend(long alermTimeInWeekend) {
        this.alermTimeInWeekend = alermTimeInWeekend;
    }
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
    
}
