package com.belrevex.lepao.community;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps LPException codes of the audio-jack bracelet channel to text.
 */
public abstract class LPErrorMessages {

	protected static final Map<Integer, String> messages;

	static {
		messages = new HashMap<Integer, String>();

		messages.put(-1, "音频资源未初始化");
		messages.put(-3, "手环未插入或正在发送");
		messages.put(-4, "音频播放未就绪");
		messages.put(-7, "音频播放失败");
		messages.put(-10, "传输中手环被拔出");
		messages.put(-11, "手环应答无效");
		messages.put(-12, "手环应答校验错误");
	}

	public static String getMessage(int code) {
		// Any code that is not in the table gets the generic failure text.
		return messages.containsKey(code) ? messages.get(code) : "手环通讯失败";
	}

}
