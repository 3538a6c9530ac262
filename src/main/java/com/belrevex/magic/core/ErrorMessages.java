/*
 * Maps numeric error codes to fixed user-facing messages, filled once in the static block.
 * getErrorMessage returns the mapped text, or a generic failure text for any unlisted code, so it
 * never returns null; MCException builds its message from it.
 */
package com.belrevex.magic.core;

import java.util.HashMap;
import java.util.Map;

public abstract class ErrorMessages {
	
	protected static final Map<Integer, String> messages;

	static {
		messages = new HashMap<Integer, String>();
		
		messages.put(1000, "用户名或密码错误");
		messages.put(1005, "此账号已存在");
		messages.put(1017, "该昵称已存在");
		messages.put(1018, "QQ账号已经被绑定");
		messages.put(1001, "用户名不正确");
		messages.put(1003, "密码不正确");
		messages.put(1006, "已是最新版本");
		messages.put(10000, "安全校验出错");
		messages.put(10001, "用户信息校验出错");
		messages.put(10002, "手机信息不正确");
		messages.put(10003, "地址信息有误");
		messages.put(10004, "商品不存在");
		messages.put(10005, "商品数量不正确");
		messages.put(10006, "订单不存在");
		messages.put(10007, "未查询到任何订单");
	}
	
	public static String getErrorMessage(int code) {
		return messages.containsKey(code) ? messages.get(code) : "操作失败";
	}
	
}
