/*
 * Does the same onCreate setup as BaseActivity for support-library FragmentActivity subclasses,
 * taking the ServiceLocator and the shared headset receiver from MainApplication. It has no
 * register or unregister helpers, and onResume and onPause each make one static call after the
 * framework call.
 */
package com.belrevex.magic.core;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.receiver.HeadsetPlugReceiver;
import com.umeng.analytics.b;

public class BaseFragmentActivity extends FragmentActivity {
	
	/** 持有根级ServiceLocator用于使用应用级别入口服务 */
	protected ServiceLocator singletonLocator;
    
	protected  HeadsetPlugReceiver  headsetPlugReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		singletonLocator = ((MainApplication)getApplication()).getServiceLocator();
		
		headsetPlugReceiver=((MainApplication)getApplication()).getHeadsetReceiver();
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
