package com.belrevex.magic.model.sports;

import java.util.Date;

/**
 * 记录当天的运动数据
 */
public class DailyMovement {
    
    private Sport sport; // 运动数据

    /**
     * recordTime and recordTimeLong are set separately. Neither setter updates the other field.
     */
    private Date recordTime;

    private long recordTimeLong;

    /**
     * @return the sport
     */
    public Sport getSport() {
        return sport;
    }

    /**
     * @param sport
     *            the sport to set
     */
    public void setSport(Sport sport) {
        this.sport = sport;
    }

    /**
     * @return the recordTime
     */
    public Date getRecordTime() {
        return recordTime;
    }

    /**
     * @param recordTime
     *            the recordTime to set
     */
    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * @return the recordTimeLong
     */
    public long getRecordTimeLong() {
        return recordTimeLong;
    }

    /**
     * @param recordTimeLong
     *            the recordTimeLong to set
     */
    public void setRecordTimeLong(long recordTimeLong) {
        this.recordTimeLong = recordTimeLong;
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public static enum SportType {

        calories(0), steps(1), mileage(2);

        private SportType(int code) {
            this.code = code;
        }

        private int code;

        /**
         * @return the code
         */
        public int getCode() {
            return code;
        }

        /**
         * @param code
         *            the code to set
         */
        public void setCode(int code) {
            this.code = code;
        }

        /**
         * 根据code获取对应枚举，找不到时返回null
         */
        public static SportType getSportType(int code) {
            for (SportType st : SportType.values()) {
                if (code == st.code) {
                    return st;
                }
            }
            return null;
        }
    }
}
