/*
 * Records in the static isDeviceOn flag whether a device is plugged into the headset jack, and
 * logs the microphone extra on each event that has a state extra.
 */
package com.belrevex.magic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrevex.magic.core.Logger;

public class HeadsetPlugReceiver1 extends BroadcastReceiver {
	/**
	 * Static, so every instance shares it; state values other than 0 or 1 leave it unchanged.
	 */
	public static boolean isDeviceOn;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.hasExtra("state")){
			if (intent.getIntExtra("state", 0) == 0) {
		        Logger.debug("KILL", "拔出了手环");
	        	isDeviceOn = false;
		    }else if (intent.getIntExtra("state", 0) == 1){
		        Logger.debug("KILL", "插入了手环");
	        	isDeviceOn = true;
		    }
			
			if (intent.getIntExtra("microphone", 0) == 1) {
				Logger.error("MIC", "has a micphone");
			} else {
				Logger.error("MIC", "dont has a micphone");
			}
		}
	}
}
