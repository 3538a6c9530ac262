/*
 * Serializable record of one measurement: calories, steps, distance in meters, velocity and sleep
 * time. Each field has a plain getter and setter with no conversion or validation. Unlike the int
 * fields, meters is a double and sleepTime a float, so they keep fractional values.
 */
package com.belrevex.magic.model.sports;

import java.io.Serializable;

public class Measure implements Serializable {

	private static final long serialVersionUID = 1L;
    private int calories;
    private int steps;
    
    /**
     * 单位米
     */
    private double meters;
    /**
     * 速度
     */
    private int velocity;
	/**睡眠时间*/
	private float sleepTime;
	public int getCalories() {
		return calories;
	}
	public void setCalories(int calories) {
		this.calories = calories;
	}
	public int getSteps() {
		return steps;
	}
	public void setSteps(int steps) {
		this.steps = steps;
	}
	public double getMeters() {
		return meters;
	}
	public void setMeters(double meters) {
		this.meters = meters;
	}
	public int getVelocity() {
		return velocity;
	}
	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}
	public float getSleepTime() {
		return sleepTime;
	}
	public void setSleepTime(float sleepTime) {
		this.sleepTime = sleepTime;
	}
    
    


}
