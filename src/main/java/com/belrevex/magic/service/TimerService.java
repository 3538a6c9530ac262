/*
 * Counts seconds for the shared sport mediator while the service exists. onCreate drops any
 * earlier timer and calls initTimer, which schedules a TimerTask every 1000 ms on a
 * java.util.Timer thread. Each run that reaches its end posts a message to the handler. The
 * handler adds one second to the mediator and broadcasts the TIMER action. onDestroy cancels the
 * timer.
 */
package com.belrevex.magic.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.mediator.SportMediator;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

	private static final String TAG = "TimerService";

	private TimerTask timerTask;
	private boolean isTimerStarted;
	private Timer timer;
	private Intent mIntent = new Intent("com.belrevex.magic.action.TIMER");

	/**
	 * This Handler binds to the looper of the thread that builds the service, the main thread, so
	 * mediator updates and broadcasts run there rather than on the Timer thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			personalSportMediator.addSecond();
			TimerService.this.sendBroadcast(mIntent);
		}
	};

	private SportMediator personalSportMediator;

	@Override
	public void onCreate() {
		super.onCreate();
		personalSportMediator = (SportMediator) MainApplication.getInstance().getServiceLocator().getService("personalSportMediator");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
		this.initTimer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void initTimer() {

		timerTask = new TimerTask() {
			@Override
			public void run() {
				// an interrupted sleep re-checks the flag instead of skipping the tick
				while (isTimerStarted) {
					try {
						Thread.sleep(1000);
						return;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		};

		timer = new Timer();
		// A zero delay fires the first tick at once, then one every 1000 ms.
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			// Timer.cancel stops further runs but does not interrupt one already executing.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
		Log.i(TAG, "time service destory");
		super.onDestroy();
	}
}
