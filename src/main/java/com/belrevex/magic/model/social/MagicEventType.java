/*
 * Lists event kinds, each tied to a fixed integer code from 0 to 9 that code() returns.
 */
package com.belrevex.magic.model.social;

public enum MagicEventType {
	privateteach1(0), 
	privateteach2(1),
	privateteach3(2),
	privateteach4(3),
	movement(4),
	hournotes(5),
	syncData(6),
	braceletActivated(7),
	braceletSport(8),
	braceletSleep(9);
	
	private int code;
	private MagicEventType(int code){
		this.code = code;
	}
	public int code(){
		return this.code;
	}
	/**
	 * Maps a code back to its constant through an explicit switch, so each new constant needs its
	 * own case; numbers outside 0..9 throw RuntimeException.
	 */
	public static MagicEventType valueOf(int code) {
		switch( code) {
		case 0: return privateteach1;
		case 1: return privateteach2;
		case 2: return privateteach3;
		case 3: return privateteach4;
		case 4: return movement;
		case 5: return hournotes;
		case 6: return syncData;
		case 7: return braceletActivated;
		case 8: return braceletSport;
		case 9: return braceletSleep;
		default: throw new RuntimeException("wrong code:" + code);
		}
	}

}
