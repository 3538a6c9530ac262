package com.belrevex.magic.view.register;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belrevex.magic.R;

/**
 * 头像来源选择框：相册或拍照，另有取消。<br>
 * 调用者以匿名子类实现两个选择，并自行关闭对话框、启动相册或相机。
 */
public abstract class PhotoPickDialog extends Dialog implements View.OnClickListener {

	public PhotoPickDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_pick_dialog);
		findViewById(R.id.photo_pick_album).setOnClickListener(this);
		findViewById(R.id.photo_pick_camera).setOnClickListener(this);
		findViewById(R.id.photo_pick_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_pick_album:
			doGoToImg();
			break;
		case R.id.photo_pick_camera:
			doGoToPhone();
			break;
		case R.id.photo_pick_cancel:
			dismiss();
			break;
		}
	}

	/**
	 * 从相册选择
	 */
	public abstract void doGoToImg();

	/**
	 * 手机拍照
	 */
	public abstract void doGoToPhone();
}
