package com.belrevex.lepao.community;

import android.content.Context;

import com.belrevex.lepao.community.entity.LPAlarm;
import com.belrevex.lepao.community.entity.LPMotionRemind;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.lepao.community.entity.LPTask;
import com.belrevex.lepao.community.entity.LPTime;
import com.belrevex.lepao.community.entity.LPUser;

import java.util.List;

/**
 * Contract for a wearable that talks to the phone over the audio channel; every method except
 * init, isConnected, setPaused and flush may throw LPException.
 */
public interface SportDevice {

    /**
     * 初始化运动设备接口
     * 
     * @param context
     *            活动指针
     * @return 如果成功返回true，否则false
     */
    public boolean init(Context context);

    /**
     * 设置用户信息
     * 
     * @param user
     *            用户信息
     * @return 如果成功返回true，否则false
     */
    public boolean setUser(LPUser user) throws LPException;

    /**
     * 设置超步提醒
     * 
     * @param remind
     *            超步提醒
     * @return 如果成功返回true，否则false
     */
    public boolean setMotionRemind(LPMotionRemind remind) throws LPException;

    /**
     * 设置计步目标
     * 
     * @param stepGoal
     *            目标步数
     * @return 如果成功返回true，否则false
     */
    public boolean setStepGoal(int stepGoal) throws LPException;

    /**
     * 设置闹钟
     * 
     * @param alarms
     *            闹钟列表
     * @return 如果成功返回true，否则false
     */
    public boolean setAlarms(List<LPAlarm> alarms) throws LPException;

    /**
     * 获取版本信息
     * 
     * @return 字符串
     */
    public String getVersion() throws LPException;

    /**
     * 获取用户信息
     * 
     * @return 用户信息
     */
    public LPUser getUser() throws LPException;

    /**
     * 获取最近一次和用户之间的同步时间
     * 
     * @return 时间戳
     */
    public long getTimestamp() throws LPException;

    /**
     * 获取总步数
     * 
     * @return int类型
     */
    public int getSteps() throws LPException;

    /**
     * 获取总距离
     * 
     * @return double类型
     */
    public double getDistance() throws LPException;

    /**
     * 获取任务信息
     * 
     * @return 任务信息
     */
    public LPTask getTask() throws LPException;

    /**
     * 返回系统当前时间
     */
    public LPTime getTime() throws LPException;

    /**
     * 获取运动历史数据
     * 
     * @param start
     *            开始位置
     * @param limit
     *            分片长度，即从开始位置start开始最多limit条数据
     * @return 运动历史记录
     */
    public List<LPSportData> getSportDataList(int start, int limit) throws LPException;

    /**
     * 获取当前是否处于充电状态
     * 
     * @return 如果充电为true，否则为false
     */
    public boolean isCharging() throws LPException;

    /**
     * 获取连接状态
     * 
     * @return 处于连接中返回true，否则false
     */
    public boolean isConnected();

    /**
     * 发送执命令
     * 
     * @param command1
     *            命令字节1
     * @param command2
     *            命令字节2
     * @param command3
     *            命令字节3
     * @param command4
     *            命令字节4
     */
    public boolean sendCommand(byte command1, byte command2, byte command3, byte command4)
                                                                                    throws LPException;

    /**
     * 设置暂停
     */
    public void setPaused(boolean bPause);

    /**
     * 清除发送缓冲区
     */
    public void flush();
}
