/*
 * Keeps at most one progress dialog alive through the static dialog field. Every show first
 * dismisses the current dialog and then stores the new one, and dismiss clears the field, so
 * calling it again does nothing.
 */
package com.belrevex.magic.core;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {
	static ProgressDialog dialog;
	
	/** 展示等待框 */
	public static void show(String txt, Context context){
		dismiss();
	    dialog = ProgressDialog.show(context, null, txt, true, false);
	}
	
	/** 展示等待框, cancelAble: 是否可以使用返回键取消等待框 */
	public static void show(String txt, Context context, boolean cancelable){
		dismiss();
	    dialog = ProgressDialog.show(context, null, txt, true, cancelable);
	}
	
	/** 展示等待框，indeterminate：是否采用缓动动画， cancelAble: 是否可以使用返回键取消等待框 */
	public static void show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
	{
		dismiss();
		dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
	
	/** 取消等待框*/	
	public static void dismiss(){
		// isShowing skips dismissing a dialog the user already cancelled with the back key, but
		// the field is still cleared.
		if(dialog!=null){
			if(dialog.isShowing())
				dialog.dismiss();
			dialog=null;
		}
	}
}
