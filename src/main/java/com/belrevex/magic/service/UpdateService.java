/*
 * Downloads an APK from a URL given in the start intent to external storage, shows progress in a
 * custom RemoteViews notification and opens the package installer when the download finishes.
 * onStartCommand reads the url, NAME and NID extras, derives the target path, posts the first
 * notification and starts a worker thread. That thread runs updateThread, which creates the file
 * and calls downloadFile. downloadFile streams the response into the file and sends progress,
 * success and failure messages to the main-thread handler. The handler does all later notification
 * updates, launches the installer, deletes failed files and stops the service. These steps share
 * the fields set in onStartCommand, so a second start overwrites them.
 */
package com.belrevex.magic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.belrevex.magic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class UpdateService extends Service {
	private static final String TAG = "UpdateService";

	private String fileName;
	private File updateFile;
	private String fileURL;
	// 文件总长度
	private int fileLen;
	// 下载结果
	private final int DOWNLOAD_SUCCESS = 1;
	/**
	 * Despite the name, DOWNLOAD_COMPLETE reports a progress step: arg1 holds the percentage and
	 * obj the notification name.
	 */
	private final int DOWNLOAD_COMPLETE = 2;
	private final int DOWNLOAD_FALL = 3;
	// 状态栏
	private NotificationManager updateNotificationMgr;
	private Notification updateNotification;
	// 更新事物
	private Intent updateIntent;
	// 下载栏
	private PendingIntent updatePendingIntent;
	// 状态栏创建ID
	private int notificationId = 1;
	private String flag;
	/**
	 * Set from the NAME extra; installApk looks for a file of this name in the external storage
	 * root.
	 */
	private String Name = "";

	private void installApk() {
		File apkfile = new File(Environment.getExternalStorageDirectory(), Name);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		startActivity(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 处理状态栏
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message carries the notification id in arg2; what chooses the branch.
			switch (msg.what) {
				case DOWNLOAD_SUCCESS:
					// On success obj is the saved path. The notification becomes tappable to
					// install, the bar is filled to 100, and the installer is also opened straight
					// away.
					File installFile = new File(msg.obj.toString());
					if (installFile.exists()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 打开一个新的activity
						intent.setDataAndType(Uri.parse("file://" + installFile.toString()), "application/vnd.android.package-archive");
						// 下载好就安装
						updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
						// AUTO_CANCEL is added to the NO_CLEAR set at start, so the finished
						// notification disappears once tapped.
						updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						// 下载完成后点击
						updateNotification.defaults = Notification.DEFAULT_SOUND;
						updateNotification.contentIntent = updatePendingIntent;
						updateNotification.contentView.setTextViewText(R.id.tv_downInfo, getResources().getString(R.string
								.setting_download_success));
						updateNotification.contentView.setProgressBar(R.id.pb_notifi, 100, 100, false);
						updateNotificationMgr.notify(msg.arg2, updateNotification);
						startActivity(intent);
						stopSelf(); // an implicit intent can not stop a service (Android 5+)
					}
					break;
				case DOWNLOAD_COMPLETE:
					Log.i("UpdateService", "msg.arg1" + msg.arg1);
					// Clearing defaults keeps each progress update silent after the first posting
					// with DEFAULT_ALL.
					updateNotification.defaults = 0;
					// 更改进度条
					updateNotification.contentView.setProgressBar(R.id.pb_notifi, 100, msg.arg1, false);
					// The name is followed by the percentage, e.g. name "app" and arg1 30 show
					// "app30%".
					updateNotification.contentView.setTextViewText(R.id.tv_downInfo, msg.obj.toString() + msg.arg1 + "%");
					updateNotificationMgr.notify(msg.arg2, updateNotification);
					break;
				case DOWNLOAD_FALL:
					updateNotification.contentView.setTextViewText(R.id.tv_downInfo, getResources().getString(R.string
							.setting_download_fail));
					updateNotificationMgr.notify(msg.arg2, updateNotification);
					// The failure text is posted and the notification is then cancelled at once,
					// so it is removed.
					if (updateNotificationMgr != null) {
						updateNotificationMgr.cancel(msg.arg2);
					}
					Log.i("UpdateService", "msg.obj" + msg.obj);
					// obj is null for failures sent from downloadFile's catch, so the file is
					// deleted only after a short stream or an error caught in updateThread.
					if (msg.obj != null) {
						File deletefile = new File(msg.obj.toString());
						if (deletefile.exists()) {
							deletefile.delete();
						}
					}
					stopSelf();
					break;
				default:
					stopSelf();
					break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent starts no download and asks not to be restarted.
		if (intent == null) {
			return START_NOT_STICKY;
		} else {

			fileURL = intent.getStringExtra("url");
			Name = intent.getStringExtra("NAME");
			// NID defaults to 1 and travels in every message, so all updates hit the same
			// notification.
			notificationId = intent.getIntExtra("NID", 1);
			// The suffix keeps its slash, so a url ending in /app.apk saves to <external
			// root>/app.apk; a null url or one without a slash makes this line throw.
			String fileSuffix = fileURL.substring(fileURL.lastIndexOf("/"));
			fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + fileSuffix;

			// 创建状态栏
			updateNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			updateNotification = new Notification();
			// 默认设置
			updateNotification.defaults = Notification.DEFAULT_ALL;
			updateNotification.tickerText = getResources().getString(R.string.setting_prepare_to_download_please_wait);
			// NO_CLEAR keeps the progress notification from being dismissed while the download
			// runs.
			updateNotification.flags = Notification.FLAG_NO_CLEAR;
			updateNotification.icon = R.drawable.ic_launcher;
			createNotification();
			createThread();
			return super.onStartCommand(intent, flags, startId);
		}
	}

	// 自定义进度条通知
	private void createNotification() {
		// The layout starts with an empty bar of 0 out of 100; the success branch later replaces
		// this content intent.
		updateIntent = new Intent("android.intent.action.UPDATESERVICE");
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		updateNotification.contentView = new RemoteViews(getPackageName(), R.layout.mynotification_progressbar);
		updateNotification.contentIntent = updatePendingIntent;
		updateNotification.contentView.setProgressBar(R.id.pb_notifi, 100, 0, false);
		updateNotificationMgr.notify(notificationId, updateNotification);
	}

	// 开启更新图标线程
	private void createThread() {
		new Thread(new updateThread()).start();
	}

	class updateThread implements Runnable {
		/**
		 * The message is obtained when updateThread is built and is only sent if run throws.
		 */
		Message msg = handler.obtainMessage();

		@Override
		public void run() {
			try {
				// 下载新的文件
				updateFile = new File(fileName);
				if (!updateFile.exists()) {
					// An existing file is kept here and truncated later by the FileOutputStream.
					updateFile.createNewFile();
				}
				downloadFile(fileName, Name, notificationId, fileURL, updateFile);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = DOWNLOAD_FALL;
				msg.arg2 = notificationId;
				msg.obj = fileName;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	// 下载apk
	public long downloadFile(String downloadFileName, String notification_name, int notification_id, String downloadURL,
			File saveDirPath) throws IOException {

		// Returns the number of bytes written. Failures go to the handler rather than being
		// thrown, except IOExceptions from the close calls.
		long total = 0;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;

		try {
			Log.i("UpdateService.downloadFile", downloadURL);
			URL url = new URL(downloadURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "PacificHttpClient");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			// getContentLength gives -1 when the server sends no length; the progress and success
			// checks both allow for this.
			int len = conn.getContentLength();
			// Only a 404 is checked here; other error codes make getInputStream throw, which lands
			// in the catch.
			if (conn.getResponseCode() == 404)
				throw new Exception("conection net 404！");
			inStream = conn.getInputStream();
			outStream = new FileOutputStream(saveDirPath);
			byte[] buffer = new byte[1024];
			int temp = 0;
			int process = 0;
			while ((temp = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, temp);
				total += temp;
				int currProcess = len > 0 ? (int) (total * 100 / len) : 0;
				// process starts at 0, so the first chunk always posts 10. After that a step of 10
				// is posted only when the real percentage exceeds the last posted value by more
				// than 10. With len 1000, reaching 21% posts 20 and 31% posts 30. With no length,
				// only the first 10 is posted.
				if ((process == 0) || ((currProcess - 10) > process)) {
					process += 10;
					Message msg = handler.obtainMessage();
					msg.what = DOWNLOAD_COMPLETE;
					msg.arg1 = process;
					msg.obj = notification_name;
					msg.arg2 = notification_id;
					handler.sendMessage(msg);
				}
			}
			Message msg = handler.obtainMessage();
			msg.obj = downloadFileName;
			// Success needs the byte count to equal the declared length, or at least one byte when
			// no length was given. Otherwise the path in obj lets the handler delete the file.
			if (total == len || (len < 0 && total > 0)) {
				msg.what = DOWNLOAD_SUCCESS;
				msg.arg2 = notification_id;
				handler.sendMessage(msg);
			} else {
				msg.what = DOWNLOAD_FALL;
				msg.arg2 = notification_id;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// This failure carries no obj, so the handler leaves the file in place.
			Message msg = handler.obtainMessage();
			msg.what = DOWNLOAD_FALL;
			msg.arg2 = notification_id;
			e.printStackTrace();
			handler.sendMessage(msg);
		} finally {
			// If a close throws, the exception reaches updateThread, which reports it as a failure
			// with the file path.
			if (conn != null)
				conn.disconnect();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
		}
		return total;
	}

}
