/*
 * Holds the in-memory state of a training plan: the programme list, the active schedule and the
 * offline resource packages, with both lists also indexed by type in maps. The active schedule is
 * loaded lazily from the database and drives alarm scheduling. resetAlarms works out each
 * remaining training date, two days apart, writes a reminder Alarm row and a time-up Alarm row for
 * each date, and registers both with AlarmManager so PTPlanAlarmReceiver is broadcast. The cancel
 * methods rebuild matching PendingIntents to remove them. Offline packages are reconciled with
 * files under an external storage folder, then downloaded in resumable background threads that
 * save progress after each chunk, report through a Handler and unzip on completion; package states
 * are 0 not downloaded, 1 downloading, 2 paused, 3 downloaded.
 */
package com.belrevex.magic.mediator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.OfflinePackageDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.OfflinePackage;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.receiver.PTPlanAlarmReceiver;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

	public class PersonalTrainingMediator
	{

		/**
		 * Should be set through setProgrammes so that programmeMap is filled; resetAlarms and
		 * getDownloadedProgrammes read this list directly.
		 */
		private List<Programme> programmes; // 训练计划信息

		/**
		 * Keyed by Programme.getType(); a later programme with the same type replaces the earlier
		 * one, and entries are only ever added, so types from a previous list stay mapped after a
		 * new list is set.
		 */
		private Map<String, Programme> programmeMap = new HashMap<String, Programme>();
		/**
		 * Keyed by the package type as a string; setOfflinePackages fills it by the same add-only,
		 * last-one-wins rule.
		 */
		private Map<String, OfflinePackage> offlinePackageMap = new HashMap<String, OfflinePackage>();

		public List<Programme> getProgrammes()
		{
			return programmes;
		}

		public void setProgrammes(List<Programme> programmes)
		{
			// The list is iterated at once, so a null argument throws NullPointerException.
			this.programmes = programmes;
			Iterator<Programme> iterator = this.programmes.iterator();
			while (iterator.hasNext())
			{
				Programme programme = iterator.next();
				programmeMap.put(programme.getType(), programme);
			}
		}

		/**
		 * Active schedule cached in memory; null means loadScheduleIfAbsent must query the
		 * database.
		 */
		private Schedule schedule;
		
		public List<OfflinePackage> getOfflinePackages()
		{
			return offlinePackages;
		}

		public void setOfflinePackages(List<OfflinePackage> offlinePackages)
		{
			this.offlinePackages = offlinePackages;
			Iterator<OfflinePackage> iterator = this.offlinePackages.iterator();
			while (iterator.hasNext())
			{
				OfflinePackage offlinePackage = iterator.next();
				offlinePackageMap.put(String.valueOf(offlinePackage.getType()), offlinePackage);
			}
		}
		
		public Map<String, OfflinePackage> getOfflinePackageMap()
		{
			return offlinePackageMap;
		}

		public Schedule getSchedule()
		{
			return schedule;
		}

		public void setSchedule(Schedule schedule)
		{
			this.schedule = schedule;
		}
		
		private List<Date> alarmDates;

		public List<Date> getAlarmDates()
		{
			return alarmDates;
		}

		public void setAlarmDates(List<Date> alarmDates)
		{
			this.alarmDates = alarmDates;
		}
		
		/**
		 * Must be set, through setOfflinePackages or refreshPackageStates, before
		 * getDownloadedProgrammes or isAllPackagesIdle runs.
		 */
		private List<OfflinePackage> offlinePackages;

		/**
		 * 设置意见反馈的文章内容
		 * 
		 * @param feedbackContent
		 * @return true-上传成功，false-上传失败
		 */
		public boolean saveFeedback(String feedbackContent)
		{
			// Only an MCException from the post makes the result false; the response body is not
			// examined, and userId is sent as a decimal string.
			boolean isSaveSuccess = true;
			try
			{
				int userId = MainApplication.getInstance().userId;
				String token = PreferenceHelper.getString("token", null);
				String apiUrl = "http://api.example/app/s/v1/setting/saveFeedBack";
				String[] keys = { "content", "userId", "token" };
				String[] values = { feedbackContent, userId + "", token };
				HttpUtil.postWithParams(apiUrl, keys, values);
			}
			catch (MCException e)
			{
				e.printStackTrace();
				isSaveSuccess = false;
			}
			return isSaveSuccess;
		}
		
		/**
		 * 加载当前的训练日程，如果内存里没有则到数据库中读取
		 * 
		 * @return true-加载成功，false-找不到进行中的日程
		 */
		public boolean loadScheduleIfAbsent()
		{
			// A cached schedule is used even if the database now holds a different active one;
			// clearSchedule forces the next call to reload it.
			boolean loadSuccess = true;
			// 如果内存里有，就直接用内存里的
			if (getSchedule() == null)
			{
				// 如果内存里没有，则从数据库中读取当前进行中的活动
				int userId = MainApplication.getInstance().userId;
				Schedule schedule = ScheduleDao.getInstance().findActiveByUserId(userId);
				// 如果找到了，则放进内存
				if (schedule != null)
				{
					setSchedule(schedule);
				}
				else
				{
					// 如果本地无法找到进行中的活动，则返回false
					loadSuccess = false;
				}
			}
			return loadSuccess;
		}
		
		public Alarm getNextAlarm()
		{
			Alarm nextAlarm = null;
			// Counts executions with isDone == 1 and asks AlarmDao for the alarm matching that
			// count and type 1; the result is null when no active schedule can be found.
			if (loadScheduleIfAbsent())
			{
				List<Excution> excutionList = getSchedule().getExcutionList();
				int totalDoneDayCount = 0;
				if (excutionList != null)
				{
					for (int i = 0; i < excutionList.size(); i++)
					{
						if (excutionList.get(i).getIsDone() == 1)
						{
							totalDoneDayCount++;
						}
					}
				}
				Logger.info("PersonalTrainingMediator.getNextAlarm", "doneCount = " + totalDoneDayCount);
				// 类型1为“时间到啦”闹钟
				nextAlarm = AlarmDao.getInstance().getAlarm(totalDoneDayCount, 1);
			}
			return nextAlarm;
		}
		
		/**
		 * 重新设置闹钟
		 * 主要做的事情:
		 * 1.设置闹钟的时间
		 * 2.新增”1小时后提醒您“闹钟记录，插入数据表
		 * 3.新增”时间到啦“闹钟记录，插入数据表
		 * @param context - 启动逻辑的Activity
		 * @param currentAlarm - 下一个闹钟，从它的序号和时间开始重新设定
		 * @param position - 第一个闹钟相对下一个闹钟时间的偏移(以两天为单位)
		 */
		public void resetAlarms(Context context, int dayCount, Alarm currentAlarm, int position)
		{
			// Requires an active schedule already in memory and a programme list already set;
			// otherwise the calls below throw NullPointerException.
			Schedule schedule = getSchedule();
			// 解析设定的闹钟时间
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); // HH:mm这是用的24小时
			// Only the hour and minute of the stored timestamps are used, read in the default time
			// zone; the date part is thrown away.
			String alarmTimeStrInWorkingDay = sdf.format(new Date(schedule.getAlermTimeInWorkingDay())); // 闹钟时间(字符串)
			String alarmTimeStrInWeekend = sdf.format(new Date(schedule.getAlermTimeInWeekend())); // 闹钟时间(字符串)
			String[] alarmPartStr1 = alarmTimeStrInWorkingDay.split(":");
			int workingDayHourOfAlarm = Integer.parseInt(alarmPartStr1[0]);
			int workingDayMinOfAlarm = Integer.parseInt(alarmPartStr1[1]);
			String[] alarmPartStr2 = alarmTimeStrInWeekend.split(":");
			int weekendHourOfAlarm = Integer.parseInt(alarmPartStr2[0]);
			int weekendMinOfAlarm = Integer.parseInt(alarmPartStr2[1]);
			
			List<Programme> programmeList = getProgrammes();
			// Plan length is the training-day count of the programme whose id matches the
			// schedule; if none matches it stays 0 and no alarms are set.
			int totalDayCount = 0;
			for (int i = 0; i < programmeList.size(); i++)
			{
				Programme programme = programmeList.get(i);
				if (programme.getId().equals(schedule.getProgrammeId()))
				{
					totalDayCount = programmeList.get(i).getTrainingDayList().size();
					break;
				}
			}
			
			Logger.info("PersonalTrainingMediator.resetAlarms", "dayCount = " + totalDayCount);
			int currentAlarmNum = currentAlarm.getNum();
			Logger.info("PersonalTrainingMediator.resetAlarms", "nextAlarmNum = " + currentAlarmNum);
			long currentAlarmTime = currentAlarm.getAlertTime();
			Logger.info("PersonalTrainingMediator.resetAlarms", "nextAlarmTime = " + new Date(currentAlarmTime));
			
			List<Date> futureAlarmDates = new ArrayList<Date>();
			// 172,800,000 ms still fits in an int, and it is multiplied below as a long, so the
			// offsets cannot overflow.
			long dayMillis = 1000 * 60 * 60 * 24 * 2; // 2天的毫秒数
			for (int index = currentAlarmNum; index < totalDayCount; index++)
			{
				// Example: currentAlarmNum 4, position 1 and totalDayCount 7 give dates 2, 4 and 6
				// days after currentAlarmTime for alarm numbers 4, 5 and 6.
				Date nextDate = new Date(currentAlarmTime + dayMillis * (index - currentAlarmNum + position));
				futureAlarmDates.add(nextDate);
				Logger.info("PersonalTrainingMediator.resetAlarms", "newDate = " + nextDate);
			}
			
			// 开始实际设定闹钟:
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			for (int i = 0; i < futureAlarmDates.size(); i++)
			{
				Date futureAlarmDate = futureAlarmDates.get(i);
				// Only the date of each computed time is kept; hour and minute are replaced by the
				// weekend or working-day setting, and seconds and milliseconds are zeroed.
				calendar.setTime(futureAlarmDate);
				if (TimeUtil.isWeekend(futureAlarmDate)) // 如果碰到周末，则采用周末的闹钟时间
				{
					// 按闹钟时间进行设定
					calendar.set(Calendar.HOUR_OF_DAY, weekendHourOfAlarm);
					calendar.set(Calendar.MINUTE, weekendMinOfAlarm);
				}
				else
				{
					// 按闹钟时间进行设定
					calendar.set(Calendar.HOUR_OF_DAY, workingDayHourOfAlarm);
					calendar.set(Calendar.MINUTE, workingDayMinOfAlarm);
				}
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				// 新增”1小时后提醒您“闹钟记录，插入数据表
				Alarm oneHourAlarm = new Alarm();
				oneHourAlarm.setType(0);
				// 设置为1小时前
				oneHourAlarm.setAlertTime(calendar.getTimeInMillis() - 3600000L);
				oneHourAlarm.setNum(i + currentAlarmNum);
				// The alarm number indexes Alarm.oneHourIds and Alarm.timeUpIds, so totalDayCount
				// must not exceed their lengths or ArrayIndexOutOfBoundsException is thrown.
				oneHourAlarm.setAlarmId(Alarm.oneHourIds[i + currentAlarmNum]);
				// 数据插入数据表
				AlarmDao.getInstance().insertAlarm(oneHourAlarm);
				
				// 调用系统方法设置闹钟，到闹钟时间后会产生一个广播发送给PTPlanAlarmReceiver
				Intent oneHourIntent = new Intent(context, PTPlanAlarmReceiver.class);
				oneHourIntent.putExtra("type", oneHourAlarm.getType());
				oneHourIntent.putExtra("alarmId", oneHourAlarm.getAlarmId());
				// The alarm id is the PendingIntent request code, so each id has its own pending
				// broadcast; FLAG_CANCEL_CURRENT replaces an earlier one with the same id and
				// receiver.
				PendingIntent oneHourPendingIntent = PendingIntent.getBroadcast(context, oneHourAlarm.getAlarmId(), oneHourIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, oneHourAlarm.getAlertTime(), oneHourPendingIntent);
				
				// 新增”时间到啦“闹钟记录，插入数据表
				Alarm timeUpAlarm = new Alarm();
				timeUpAlarm.setType(1);
				timeUpAlarm.setAlertTime(calendar.getTimeInMillis());
				timeUpAlarm.setNum(i + currentAlarmNum);
				timeUpAlarm.setAlarmId(Alarm.timeUpIds[i + currentAlarmNum]);
				timeUpAlarm.setNotificationStatus(1);
				// 数据插入数据表
				AlarmDao.getInstance().insertAlarm(timeUpAlarm);
				
				// 调用系统方法设置闹钟，到闹钟时间后会产生一个广播发送给PTPlanAlarmReceiver
				Intent timeUpIntent = new Intent(context, PTPlanAlarmReceiver.class);
				timeUpIntent.putExtra("type", timeUpAlarm.getType());
				timeUpIntent.putExtra("alarmId", timeUpAlarm.getAlarmId());
				PendingIntent timeUpPendingIntent = PendingIntent.getBroadcast(context, timeUpAlarm.getAlarmId(), timeUpIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, timeUpAlarm.getAlertTime(), timeUpPendingIntent);
				
				Log.i("PersonalTrainingMediator", "已设置的闹钟时间："+calendar.getTime());
			}
		}
		
		/**
		 * 取消所有闹钟
		 * @param context - 启动逻辑的Activity
		 */
		public void cancelAllAlarms(Context context)
		{
			// Each PendingIntent is rebuilt with the same receiver class and request code as in
			// resetAlarms, which is what AlarmManager.cancel needs to match the registered alarm.
			List<Alarm> alarms = AlarmDao.getInstance().getAllAlarms();
			{
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				for (int i = 0; i < alarms.size(); i++)
				{
					Alarm alarm = alarms.get(i);
					
					Intent intent = new Intent(context, PTPlanAlarmReceiver.class);
					intent.putExtra("type", alarm.getType());
					intent.putExtra("alarmId", alarm.getAlarmId());
					PendingIntent pendingOneHourIntent = PendingIntent.getBroadcast(context, alarm.getAlarmId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.cancel(pendingOneHourIntent);
				}
			}
			// Rows are deleted only after every system alarm is cancelled, because the ids needed
			// to rebuild the intents come from these rows.
			AlarmDao.getInstance().deleteAllAlarms();
			Log.i("PersonalTrainingMediator.cancelAllAlarms", "已成功取消所有闹钟");
		}
		
		/**
		 * 取消当天闹钟
		 * @param context - 启动逻辑的Activity
		 * @param currentAlarmNum - 当前闹钟序号
		 */
		public void cancelTodayAlarms(Context context, int currentAlarmNum)
		{
			// 读取当天的闹钟
			List<Alarm> alarms = AlarmDao.getInstance().getAlarmsByNum(currentAlarmNum);
			{
				// Cancels the system alarms of both types for one alarm number; unlike
				// cancelAllAlarms it leaves their rows in the database.
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				for (int i = 0; i < alarms.size(); i++)
				{
					Alarm alarm = alarms.get(i);
					
					Intent intent = new Intent(context, PTPlanAlarmReceiver.class);
					intent.putExtra("type", alarm.getType());
					intent.putExtra("alarmId", alarm.getAlarmId());
					PendingIntent pendingOneHourIntent = PendingIntent.getBroadcast(context, alarm.getAlarmId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.cancel(pendingOneHourIntent);
					Log.i("PersonalTrainingMediator.cancelTodayAlarm", "已成功取消当天闹钟：num = " + currentAlarmNum + ", alarmId = " + alarm.getAlarmId());
				}
			}
		}
		
		public void clearSchedule()
		{
			// Forces the next loadScheduleIfAbsent call to read the active schedule from the
			// database.
			setSchedule(null);
		}

		public List<Programme> getDownloadedProgrammes()
		{
			List<Programme> downloadedProgrammes = new ArrayList<Programme>();
			// Pairs each package with the programme at the same position, so both lists must be in
			// matching order and programmes must be at least as long as offlinePackages.
			for (int i = 0; i < offlinePackages.size(); i++)
			{
				// 状态3为已下载
				if (offlinePackages.get(i).getState() == 3)
				{
					downloadedProgrammes.add(programmes.get(i));
				}
			}
			return downloadedProgrammes;
		}
		
		/**
		 * 离线资源
		 */
		public List<OfflinePackage> getAllOfflinePackages()
		{
			return offlinePackages;
		}
		
		/**
		 * 判断是否全部是空闲状态
		 */
		public boolean isAllPackagesIdle()
		{
			// Any package that is downloaded, downloading or paused gives false; an empty list
			// gives true.
			for (int i = 0; i < offlinePackages.size(); i++)
			{
				OfflinePackage op = offlinePackages.get(i);
				int state = op.getState();
				// 3-已下载，1-下载中，2-暂停
				if (state == 3
						|| state == 1
						|| state == 2)
				{
					return false;
				}
			}
			return true;
		}
		
		/**
		 * 本地数据库为空时，根据本地文件修改离线资源的状态并插入数据库，然后从数据库重新加载
		 */
		public void refreshPackageStates(List<OfflinePackage> serverOfflinePackages)
		{
			OfflinePackageDao offlinePackageDao = OfflinePackageDao
					.getInstance();
			List<OfflinePackage> DBofflinePackages = offlinePackageDao
					.queryAll();
			// Files are reconciled only when the database holds no packages; otherwise
			// serverOfflinePackages is ignored and the stored rows are reloaded.
			if (DBofflinePackages.size() == 0)
			{
				String offlinePackageFolderPath = Environment
						.getExternalStorageDirectory()
						+ "/app_data/pt/";
				// If the folder is missing, the server packages are inserted with the states they
				// arrived with.
				File folder = new File(offlinePackageFolderPath);
				if (folder.exists())
				{
					for (int i = 0; i < serverOfflinePackages.size(); i++)
					{
						OfflinePackage op = serverOfflinePackages.get(i);
						String fileName = op.getFileName();
						String zipPath = offlinePackageFolderPath + fileName;
						File zipFile = new File(zipPath);
						// Each file name must contain ".zip" or substring throws
						// StringIndexOutOfBoundsException; for "abc.zip" the unpacked folder
						// checked is "abc/".
						fileName = fileName.substring(0, fileName.indexOf(".zip"));
						String folderPath = offlinePackageFolderPath + fileName + "/";
						File localFile = new File(folderPath);
						// State is read from the files: no zip and no folder means not downloaded,
						// zip only means paused, folder only means downloaded.
						if (!zipFile.exists() && !localFile.exists())// 什么都没有，说明是没有下载
						{
							op.setState(0);
						}
						else if (zipFile.exists() && !localFile.exists())// zip包已经存在，文件夹不存在，说明是暂停
						{
							op.setState(2);
							// Paused progress is the partial zip's length cast to int, so a later
							// download resumes from that byte.
							op.setCurrentSize((int) zipFile.length());
						}
						else if (!zipFile.exists() && localFile.exists())// zip包不存在，文件夹已经存在，说明是完成
						{
							op.setState(3);
							op.setCurrentSize(op.getSize());
						}
						else
						// zip包和离线资源文件夹都存在说明有什么破事
						{
							// With both the zip and the folder present, the state stays as the
							// server sent it.
							Logger.error("PersonalTrainingMediator", "离线资源zip包和离线资源文件夹都存在,一定是哪里有什么破腚！！！");
						}
					}
				}
				//正式向本地数据库插入数据
				offlinePackageDao.insertAll(serverOfflinePackages);
			}
			// After this the in-memory list and map always come from the database rows, never
			// straight from serverOfflinePackages.
			setOfflinePackages(offlinePackageDao.queryAll());
		}

		public void savePackage(OfflinePackage op)
		{
			OfflinePackageDao.getInstance().update(op);
		}

		/**
		 * Returns the file name without its ".zip" suffix, or an empty string when no package of
		 * that type is stored.
		 */
		public String getPackageDirName(int packageType)
		{
			OfflinePackage op = OfflinePackageDao.getInstance().queryByType(packageType);
			if (op!= null)
			{
				String fileName = op.getFileName();
				return fileName.substring(0, fileName.indexOf(".zip"));
			}
			return "";
		}

		/**
		 * The state is saved as downloading before the thread starts; the zip is written to the
		 * same folder that refreshPackageStates inspects.
		 */
		public void startDownload(Handler handler, OfflinePackage op)
		{
			String offlinePackageFolderPath = Environment
					.getExternalStorageDirectory() + "/app_data/pt/";
			File folder = new File(offlinePackageFolderPath);
			if (!folder.exists())
			{
				folder.mkdirs();
			}

			// 状态1为下载中
			op.setState(1);
			savePackage(op);
			String downloadUrl = "http://api.example/app-image/offLinePackage/" + op.getFileName();
			String localFilePath = offlinePackageFolderPath + op.getFileName();
			PackageDownloadThread downloadThread = new PackageDownloadThread(
					handler, op, downloadUrl, localFilePath);
			downloadThread.start();
		}

		/**
		 * Stops a running download only if op is the same object the thread holds, because the
		 * thread checks the in-memory state after each chunk, not the database.
		 */
		public void pauseDownload(OfflinePackage op)
		{
			// 状态2为暂停
			op.setState(2);
			op.setPauseReason(0);
			savePackage(op);
		}

		/**
		 * Downloads one package with an HTTP Range request starting at its saved currentSize, so
		 * an interrupted or paused transfer continues where it stopped.
		 */
		class PackageDownloadThread extends Thread
		{
			private OfflinePackage offlinePackage;
			// 起始位置
			private int rangeStart;
			// 终止位置
			private int rangeEnd;
			// 从服务器上下载的文件
			private String downloadUrl;
			private String localFilePath;
			private Handler handler;
			/**
			 * Bytes of the file held locally; saved as currentSize after every chunk.
			 */
			private int progressBytes;

			public PackageDownloadThread(Handler mHandler,
					OfflinePackage offlinePackage, String downloadUrl,
					String localFilePath)
			{
				this.handler = mHandler;
				this.offlinePackage = offlinePackage;
				this.downloadUrl = downloadUrl;
				this.localFilePath = localFilePath;
			}

			@Override
			public void run()
			{
				RandomAccessFile randOut = null;
				BufferedInputStream inputData = null;
				try
				{
					int endPosition = getContentLength(downloadUrl);

					/*
					 * 缓存起始位置和终止位置
					 */
					if (offlinePackage.getCurrentSize() == 0)
					{
						// The total size is recorded only on a fresh start, when currentSize is 0,
						// so a resumed download keeps its first known size.
						if (offlinePackage.getSize() != endPosition)
						{
							offlinePackage.setSize(endPosition);
							savePackage(offlinePackage);
						}
					}
					rangeStart = offlinePackage.getCurrentSize();
					// The range is inclusive: a 1000-byte file resumed at 400 requests
					// bytes=400-999.
					rangeEnd = endPosition - 1;
					progressBytes = rangeStart;

					// 重新设置下载起点
					URL remoteUrl = new URL(downloadUrl);
					URLConnection httpConnection = remoteUrl
							.openConnection();
					httpConnection.setConnectTimeout(5000);

					httpConnection.setRequestProperty("Range", "bytes="
							+ rangeStart + "-" + rangeEnd);
					randOut = new RandomAccessFile(new File(localFilePath),
							"rw");
					// Seeks to the saved offset so the new bytes follow the partial file.
					randOut.seek(rangeStart);
					inputData = new BufferedInputStream(
							httpConnection.getInputStream());

					// 每次读取16K的信息
					byte[] b = new byte[1024 * 16];
					int len = 0;

					while ((rangeStart < rangeEnd)
							&& ((len = inputData.read(b, 0, b.length)) != -1))
					{
						randOut.write(b, 0, len);
						rangeStart += len;
						if (rangeStart > rangeEnd)
						{
							// When the last read passes rangeEnd, only bytes up to rangeEnd count:
							// with rangeEnd 999, rangeStart 992 and a 16-byte read, rangeStart
							// becomes 1008 and 16 - 9 + 1 = 8 is added, making progress 1000.
							progressBytes += len - (rangeStart - rangeEnd) + 1;
						}
						else
						{
							progressBytes += len;
						}

						// Progress is saved and message 0 is sent after every read of up to 16 KB,
						// so the database and the handler see each chunk.
						offlinePackage.setCurrentSize(progressBytes);
						savePackage(offlinePackage);
						handler.sendMessage(handler
								.obtainMessage(0));

						// 状态2为暂停
						if (offlinePackage.getState() == 2)
						{
							// A paused package returns here; currentSize keeps the bytes written
							// so a later start resumes, and the finally block closes the streams.
							return;
						}
					}
					if (inputData != null)
					{
						inputData.close();
					}
					if (randOut != null)
					{
						randOut.close();
					}
					String sourceFilePath = Environment
							.getExternalStorageDirectory()
							+ "/app_data/pt/" + offlinePackage.getFileName();
					String targetFolderPath = Environment
							.getExternalStorageDirectory()
							+ "/app_data/pt/";
					// The zip is extracted into the shared folder and then deleted, leaving the
					// folder-only pattern that refreshPackageStates reads as downloaded.
					ZipUtil.UnZipFolder(sourceFilePath, targetFolderPath);
					// 删除zip包
					File zipFile = new File(sourceFilePath);
					zipFile.delete();
					offlinePackage.setState(3);
					savePackage(offlinePackage);
					handler.sendMessage(handler
							.obtainMessage(0));
				}
				catch (IOException e)
				{
					// Network or file errors send message 1, carrying the package type, after a
					// 3-second delay; the saved state stays 1 and currentSize keeps the bytes
					// written so far.
					Logger.info("PersonalTrainingMediator", "catch IOException");
					e.printStackTrace();
					Bundle data = new Bundle(); // 存入数据
					data.putInt("type", offlinePackage.getType());
					Message message = handler.obtainMessage(
							1, data);
					handler.sendMessageDelayed(message, 3000);
				}
				catch (Exception e)
				{
					// Any other failure, such as one during unzip, is only logged; no message is
					// sent and the state stays downloading.
					Logger.info("PersonalTrainingMediator",
							"catch Exception when unzip");
					e.printStackTrace();
				}
				finally
				{
					// Runs on every exit, including the pause return, so both streams are closed.
					try
					{
						if (inputData != null)
						{
							inputData.close();
						}
						if (randOut != null)
						{
							randOut.close();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			private int getContentLength(String strUrl) throws IOException
			{
				URL url = new URL(strUrl);
				URLConnection connection = url
						.openConnection();
				connection.setConnectTimeout(5000);
				// URLConnection returns -1 when the server sends no length, and that value flows
				// into the size and the range end.
				return connection.getContentLength();
			}
		}
}
