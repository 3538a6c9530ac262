/*
 * Base class for the app's activities: onCreate fetches the application-wide ServiceLocator and
 * the shared headset receiver from MainApplication. Subclasses then pair
 * registerHeadsetPlugReceiver with unRegisterHeadsetPlugReceiver, and onResume and onPause each
 * make one static call after the framework call.
 */
package com.belrevex.magic.core;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.receiver.HeadsetPlugReceiver;
import com.umeng.analytics.b;

/** Activity父类，持有应用级ServiceLocator，用作对Service, Protocol方法的调用服务
 */

public class BaseActivity extends Activity {
	protected ServiceLocator singletonLocator;
	
	/**
	 * Set by register and cleared by unregister, so unregistering twice, or before registering,
	 * does nothing instead of letting unregisterReceiver throw.
	 */
	private boolean registed=false;
    
    protected HeadsetPlugReceiver  headsetPlugReceiver;
	protected static final int REQUEST_ENABLE_BT = 16;

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		singletonLocator = ((MainApplication)getApplication()).getServiceLocator();
		
	    headsetPlugReceiver=((MainApplication)getApplication()).getHeadsetReceiver();
	}
	
	
	protected void registerHeadsetPlugReceiver() {
		  
	      IntentFilter intentFilter = new IntentFilter();
	      intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	      registerReceiver(headsetPlugReceiver, intentFilter);
	      registed=true;
	    }
  
    /**
     * 注销耳机插拔服务
     */
    protected void unRegisterHeadsetPlugReceiver() {
        if (registed) {
            unregisterReceiver(headsetPlugReceiver);
            registed=false;
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		b.b(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		b.a(this);
	}
}
