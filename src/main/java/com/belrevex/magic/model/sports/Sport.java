package com.belrevex.magic.model.sports;

import com.belrevex.magic.util.SportDataTransferUtil;

/**
 * Holds step, calorie and mileage totals. Calories can only be set through setSteps.
 */
public class Sport {
    
    /**
     * 卡路里
     */
    private int calories;
    
    /**
     * 步数
     */
    private int steps;
    
    private double mileage;
    
    /**
     * @return the calories
     */
    public int getCalories() {
        return calories;
    }

    /**
     * @return the steps
     */
    public int getSteps() {
        return steps;
    }

    /**
     * 通过计算得到卡路里
     * 
     * @param steps
     *            the steps to set
     */
    public void setSteps(int steps) {
        this.steps = steps;
        // Calories are always derived again from steps here, so they stay consistent with the step
        // count.
        this.calories = SportDataTransferUtil.getCaByStep(steps);
    }
    
    /**
     * @param totalDistrance the totalDistrance to set
     */
    public void setMileage(double totalDistrance) {
        this.mileage = totalDistrance;
    }

    /**
     * @return the totalDistrance
     */
    public double getMileage() {
        return mileage;
    }

    /**
     * 更新步数，不重新计算卡路里
     */
    public void updateStep(int steps){
    	this.steps = steps;    	
    }

}
