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
	
	/**
	 * Filled once in the constructor; later lookups only read it.
	 */
	Map<String, Object> services=new HashMap<String, Object>();

	/** 构造函数使用属性注入依赖对象 */
	public ServiceLocator(Context context) {
		
		// Replaces the map created by the field initializer.
		services=new HashMap<String, Object>();
		
		ProtocolHandler protocol=new ProtocolHandler();
		services.put("protocol", protocol);
		
		UserMediator mc=new UserMediator();
		services.put("userMediator", mc);
		
		PersonalTrainingMediator sm = new PersonalTrainingMediator();
		// Registry keys do not always match class names, so callers must use these exact strings.
		services.put("scheduleMediator", sm);

		VersionMediator vm=new VersionMediator();
		services.put("versionMediator", vm);
		
		SportMediator ptrm=new SportMediator();
		services.put("personalSportMediator", ptrm);
		
		DeviceSettingMediator deviceMediator=new DeviceSettingMediator();
		services.put("settingMediator", deviceMediator);
		
		OrderMediator om=new OrderMediator();
		services.put("orderMediator", om);
		
		EventMediator  scManager=new EventMediator();
		services.put("magicEventMediator", scManager);
		
		DeviceMediator  bluetoothM=new DeviceMediator();
		// DeviceMediator is registered under the key "debugMediator".
		services.put("debugMediator", bluetoothM);
		
	    SportMediator2 ptrmNew=new SportMediator2();
		services.put("sportMediator", ptrmNew);
		
		EmptyMediator batteryServiceRequester=new EmptyMediator();
		services.put("sleepMediator", batteryServiceRequester);
		
		SportDataSync personalSyncedUpdater=new SportDataSync();
		// The sync updater shares the event mediator instance instead of creating its own.
		personalSyncedUpdater.setEventMediator(scManager);
		services.put("cloudSyncMediator", personalSyncedUpdater);
		
		// Dependencies are set from the instances created above, so they must be built before this
		// point.
		BraceletSyncMediator2 braceletSyncer=new BraceletSyncMediator2();
		braceletSyncer.setMcApi(mc);
		braceletSyncer.setCacheStore(personalSyncedUpdater);
		braceletSyncer.setSyncState(scManager);
		braceletSyncer.setBraceletDevice(protocol);
		services.put("braceletSyncMediator", braceletSyncer);
		
		//4.3以后版本使用BLE相关对象
		if(Build.VERSION.SDK_INT >= 18){
			BleProvider bleProvider = new BleProvider(MainApplication.getInstance(), BleClient.getInstance(), new DeviceCommander());
			services.put("bleProvider", bleProvider);
			
			BraceletSyncMediator braceletSyncer2=new BraceletSyncMediator(bleProvider, MainApplication.getInstance(), mc);
			services.put("bleBraceletSyncMediator", braceletSyncer2);
		}
		
		DetailDataBuilder braceletDetailDataBuilder = new DetailDataBuilder();
		services.put("braceletDetailMediator", braceletDetailDataBuilder);
		
		TrendMediator trendlineCalculator = new TrendMediator();
		services.put("trendlineMediator", trendlineCalculator);
		
		NotificationMediator notificationFetcher = new NotificationMediator();
		services.put("messageMediator", notificationFetcher);
		
		RankingMediator rankingFetcher = new RankingMediator();
		services.put("rankingMediator", rankingFetcher);
		
	}

	/** Factory */
	public Object getService(String key) {

		// Returns null for unknown keys; callers cast the result to the expected type.
		return services.get(key);
	}

	
}
