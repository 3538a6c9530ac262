/*
 * Converts between exercise measures using fixed linear factors. It computes calories from an
 * index, or from category, speed, weight and minutes. It also converts steps, calories, distance
 * and time into one another, and gives daily calorie and step targets by age band. Every method is
 * static and stateless, and the integer results are truncated by casts, except getTimeByStep,
 * which rounds.
 */
package com.belrevex.magic.util;

public class SportDataTransferUtil {

	/**
	 * 根据综合指数计算卡路里
	 * 
	 * @param synIndex
	 * @param duration
	 * @param weight
	 * @return
	 */
	public static double calculateCalorie(double synIndex, int duration, double weight) {
		// The expression reduces to synIndex × duration × weight / 1000. For example, index 10, 30
		// and 60 give 0.2×10 = 2, then (5.5/3.5 − 1)×3.5 = 2, then 2×30×60 = 3600, and 3600/200 =
		// 18. An index of 0 gives 0.
		double time = ((0.2 * synIndex + 3.5) / 3.5 - 1) * 3.5 * duration * weight;
		time = time / 200;
		return time;
	}

	/**
	 * Named rate factors, used next to literal factors in calCalorie. Each one is multiplied by
	 * weight and then scaled by timeOnSport/60.
	 */
	private static final double CALORIE_L_SPEED = 0.055833;
	private static final double CALORIE_M_SPEED = 0.134;
	private static final double CALORIE_H_SPEED = 0.156334;

	/**
	 * 保定定速跑速 跑、走路等速度
	 */
	private static final double L_SPEED = 4.0;
	private static final double M_SPEED = 5.6;

	/**
	 * 保定定速跑速 骑车等速度
	 */
	
	private static final double XL_SPEED = 16.0;
	/**
	 * XM_SPEED and XH_SPEED are equal, so in category 3 the middle band is [16, 19) and the next
	 * band is [19, 22.4].
	 */
	private static final double XM_SPEED = 19.0;
	private static final double XH_SPEED = 19.0;

	/**
	 * 根据运动类型、速度、体重和运动时长计算卡路里
	 */
	public static double calCalorie(int exerciseCategory, double speed, int weight, int timeOnSport){

		// Holds the weight × factor rate until it is scaled by minutes at the end.
		double time = 0;
		// Categories 1 to 4 choose speed bands. Any other category uses the flat 0.3 factor.
		switch(exerciseCategory){
		// Bands are below 4.0, from 4.0 up to but not including 5.6, and 5.6 and above. The
		// slowest band uses CALORIE_M_SPEED, which is larger than the middle band's factor.
		case 2:
			if(speed < L_SPEED){
				time = weight * CALORIE_M_SPEED;
			}
			else if(speed >= L_SPEED && speed < M_SPEED) 
			{
				time = weight * 0.029033;
			}
			else 
			{
				time = weight * 0.111666;
			}
			break;
		// Speeds below 16 and speeds from 19 to 22.4 both use CALORIE_H_SPEED. Anything above 22.4
		// uses 0.2.
		case 3:
			if(speed < XL_SPEED){
				time = weight * CALORIE_H_SPEED;
			}
			else if(speed >= XL_SPEED && speed < XM_SPEED) 
			{
				time = weight * 0.111666;
			}
			else if(speed >= XH_SPEED && speed <= 22.4) 
			{
				time = weight * CALORIE_H_SPEED;
			} 
			else 
			{
				time = weight * 0.200000;
			}
			break;
		// Upper bounds are inclusive at 10, 11, 12, 13 and 14. Anything above 14 uses 0.3.
		case 4: 
			if(speed <= 10) 
			{
				time = weight * 0.201000;
			}
			else if(speed > 10 && speed <= 11) 
			{
				time = weight * 0.234500;
			}
			else if(speed > 11 && speed <= 12) 
			{
				time = weight * 0.256834;
			}
			else if(speed > 12 && speed <= 13) 
			{
				time = weight * 0.279167;
			}
			else if(speed > 13 && speed <= 14) 
			{
				time = weight * 0.290333;
			}
			else 
			{
				time = weight * 0.300;
			}
			break;
		// The thresholds here are the literals 4.8 and 8.0, not the L_SPEED and M_SPEED constants.
		case 1:
			if(speed < 4.8){
				time = weight * CALORIE_L_SPEED;
			}
			else if(speed >= 4.8 && speed < 8.0) 
			{
				time = weight * 0.051366;
			}
			else 
			{
				time = weight * CALORIE_H_SPEED;
			}
			break;
		default:
			time = weight * 0.300;
		}
		// Because time is a double, time × timeOnSport is evaluated first and no integer division
		// happens. For example, category 4, speed 12, weight 60 and 30 minutes give
		// 60×0.256834×30/60 ≈ 7.705.
		time = time * timeOnSport/60;
		return time;
	}

	/**
	 * 根据卡路里算出步数
	 * 
	 * @param oc
	 * @return
	 */
	public static int getStepByCa(int oc) {
		// Divides by 0.038 calories per step and truncates. For example, 38 gives 1000, and 1
		// gives 26.3, which becomes 26.
		return (int) ((float) oc / 0.038);
	}

	/**
	 * 根据步数算出时间
	 * 
	 * @param steps
	 *            剩余步数
	 * @return
	 */
	public static int getTimeByStep(int steps) {
		// Assumes 150 steps per unit of time and rounds half up. For example, 225 gives 1.5, which
		// becomes 2.
		return (int) Math.round(steps / 150.0);
	}

	/**
	 * 根据步数算出卡路里
	 * 
	 * @param steps
	 * @return
	 */
	public static int getCaByStep(int steps) {
		// Truncates, so fewer than 27 steps give 0. For example, 1000 steps give 38.
		return (int) (steps * 0.038);
	}

	/**
	 * 根据步数算出距离
	 * 
	 * @param steps
	 * @return
	 */
	public static int getDistanceByStep(int steps) {
		// Uses 0.4 per step and truncates. For example, 1001 steps give 400.
		return (int)(steps * 0.4);
	}

	/**
	 * 根据时间算出距离
	 * 
	 * @param time
	 * @return
	 */
	public static double changeTimeToDistance(int time) {
		// Converts to double first, so the result keeps fractions. For example, 75 gives 1.5
		// rather than 1.
		return Double.valueOf(time) / 50;
	}

	/**
	 * 根据距离算出时间
	 * 
	 * @param distance
	 * @return
	 */
	public static int changeDistanceToTime(double distance) {
		// Multiplies by 60 and truncates. For example, 1.25 gives 75, and 0.01 gives 0.
		return ((int) (distance * 60));
	}

	/**
	 * 根据年纪求卡路里
	 * 
	 * @param age
	 * @return
	 */
	public static int getCaByAge(int age) {
		int ca;
		// Ages 20 to 40 get the highest value. Negative ages and ages 60 and over fall through to
		// 200.
		if (age >= 0 && age <= 12) {
			ca = 200;
		} else if (age >= 13 && age <= 19) {
			ca = 300;
		} else if (age >= 20 && age <= 40) {
			ca = 400;
		} else if (age >= 41 && age <= 59) {
			ca = 300;
		} else {
			ca = 200;
		}
		return ca;
	}

	/**
	 * 根据年纪求步数
	 * 
	 * @param age
	 * @return
	 */
	public static int getStepByAge(int age) {
		// Uses the same age bands as getCaByAge. Negative ages and ages 60 and over get 8000.
		int ca;
		if (age >= 0 && age <= 12) {
			ca = 8000;
		} else if (age >= 13 && age <= 19) {
			ca = 10000;
		} else if (age >= 20 && age <= 40) {
			ca = 12000;
		} else if (age >= 41 && age <= 59) {
			ca = 10000;
		} else {
			ca = 8000;
		}
		return ca;
	}

}
