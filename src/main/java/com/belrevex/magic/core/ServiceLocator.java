/*
 * Builds every mediator and handler in its constructor and keeps them in a string-keyed map that
 * getService reads; BaseActivity and BaseFragmentActivity reach it through MainApplication.
 * Callers cast the Object result to the type registered under that key. Some objects are wired to
 * others before being stored, so construction order matters: the event, user and protocol objects
 * must exist before the sync mediators that take them.
 */
package com.belrevex.magic.core;

import android.content.Context;
import android.os.Build;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.bluetoothlegatt.protocol.DeviceCommander;
import com.belrevex.bluetoothlegatt.client.BleClient;
import com.belrevex.lepao.community.ProtocolHandler;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.mediator.DetailDataBuilder;
import com.belrevex.magic.mediator.DeviceMediator;
import com.belrevex.magic.mediator.DeviceSettingMediator;
import com.belrevex.magic.mediator.EmptyMediator;
import com.belrevex.magic.mediator.EventMediator;
import com.belrevex.magic.mediator.NotificationMediator;
import com.belrevex.magic.mediator.OrderMediator;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.RankingMediator;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.mediator.SportMediator2;
import com.belrevex.magic.mediator.TrendMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.mediator.VersionMediator;

import java.util.HashMap;
import java.util.Map;

/** 这个存储beans的分类，可定义beans的集合
 */
public class ServiceLocator {
	
	Map<String, Object> services=new HashMap<String, Object>();

	/** 构造函数使用属性注入依赖对象 */
	public ServiceLocator(Context context) {
		
		services=new HashMap<String, Object>();
		
		// The same protocol handler instance is later handed to the bracelet sync mediator as its
		// device.
		ProtocolHandler protocol=new ProtocolHandler();
		services.put("protocol", protocol);
		
		// Keys do not follow class names: for example, DeviceMediator is stored as debugMediator
		// and EmptyMediator as sleepMediator. Look up the key here rather than deriving it from
		// the type.
		UserMediator userMediator=new UserMediator();
		services.put("userMediator", userMediator);
		
		PersonalTrainingMediator scheduleMediator = new PersonalTrainingMediator();
		services.put("scheduleMediator", scheduleMediator);

		VersionMediator versionMediator=new VersionMediator();
		services.put("versionMediator", versionMediator);
		
		SportMediator personalSportMediator=new SportMediator();
		services.put("personalSportMediator", personalSportMediator);
		
		DeviceSettingMediator settingMediator=new DeviceSettingMediator();
		services.put("settingMediator", settingMediator);
		
		OrderMediator orderMediator=new OrderMediator();
		services.put("orderMediator", orderMediator);
		
		EventMediator  magicEventMediator=new EventMediator();
		services.put("magicEventMediator", magicEventMediator);
		
		DeviceMediator  debugMediator=new DeviceMediator();
		services.put("debugMediator", debugMediator);
		
	    SportMediator2 sportMediator=new SportMediator2();
		services.put("sportMediator", sportMediator);
		
		EmptyMediator sleepMediator=new EmptyMediator();
		services.put("sleepMediator", sleepMediator);
		
		// Receives the same EventMediator instance that is stored under magicEventMediator.
		SportDataSync cloudSyncMediator=new SportDataSync();
		cloudSyncMediator.setEventMediator(magicEventMediator);
		services.put("cloudSyncMediator", cloudSyncMediator);
		
		// Depends on four objects created above: the user mediator, the cloud sync mediator, the
		// event mediator and the protocol handler. These are the same instances stored in the map.
		BraceletSyncMediator2 braceletSyncMediator=new BraceletSyncMediator2();
		braceletSyncMediator.setUserMediator(userMediator);
		braceletSyncMediator.setCloudSyncMediator(cloudSyncMediator);
		braceletSyncMediator.setEventMediator(magicEventMediator);
		braceletSyncMediator.setBraceletDevice(protocol);
		services.put("braceletSyncMediator", braceletSyncMediator);
		
		//4.3以后版本使用BLE相关对象
		if(Build.VERSION.SDK_INT >= 18){
			// These two entries exist only on API level 18 or higher, so on older devices
			// getService returns null for bleProvider and bleBraceletSyncMediator, and callers
			// must check for that.
			BleProvider bleProvider = new BleProvider(MainApplication.getInstance(), BleClient.getInstance(), new DeviceCommander());
			services.put("bleProvider", bleProvider);
			
			BraceletSyncMediator bleBraceletSyncMediator=new BraceletSyncMediator(bleProvider, MainApplication.getInstance(), userMediator);
			services.put("bleBraceletSyncMediator", bleBraceletSyncMediator);
		}
		
		DetailDataBuilder braceletDetailMediator = new DetailDataBuilder();
		services.put("braceletDetailMediator", braceletDetailMediator);
		
		TrendMediator trendlineMediator = new TrendMediator();
		services.put("trendlineMediator", trendlineMediator);
		
		NotificationMediator messageMediator = new NotificationMediator();
		services.put("messageMediator", messageMediator);
		
		RankingMediator rankingMediator = new RankingMediator();
		services.put("rankingMediator", rankingMediator);
		
	}

	/** Factory */
	public Object getService(String key) {

		// HashMap.get returns null for any key that was never put, including misspelled keys.
		return services.get(key);
	}

	
}
