/*
 * Keeps one static list of network listeners and passes each notification to all of them in the
 * order they registered. The list is a plain ArrayList, so adding a listener twice makes it fire
 * twice, and removeListener drops only its first copy.
 */
package com.belrevex.magic.mediator;

import java.util.ArrayList;

/**
 * 网络变动的统一管理器
 * 
 * 
 */
public class NetworkManager {

	public static interface NetworkListener{
		/**
		 * 网络连接
		 */
		void onConnected();
		
		/**
		 * 网络断开
		 */
		void onDisconnected();
		
		/**
		 * 网络状态变动
		 */
		void onChanged();
	}
	
	public static enum NetType {
		NONE, WIFI, MOBILE;
	};
	
	public static ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
	
	public static void addListener(NetworkListener listener) {
		listeners.add(listener);
	}
	
	public static void removeListener(NetworkListener listener) {
		listeners.remove(listener);
	}
	
	public static void notifyConnected() {
		for (int i=0; i<listeners.size(); i++) {
			listeners.get(i).onConnected();
		}
	}
	
	public static void notifyDisconnected() {
		for (int i=0; i<listeners.size(); i++) {
			listeners.get(i).onDisconnected();
		}
	}
	
	public static void notifyChanged() {
		for (int i=0; i<listeners.size(); i++) {
			listeners.get(i).onChanged();
		}
	}
	
}
