/*
 * Asks the user whether to download a new app version, built from the Serializable "appVersion"
 * extra. A forced update hides the "next time" button, leaving download as the only exit. Download
 * starts UpdateService with the URL and reports RESULT_CODE_DOWNLOAD_NOW (10); "next time" reports
 * RESULT_CODE_NEXT_TIME (11). Back and Home key events are consumed, so the buttons are the way
 * out.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.settings.AppVersion;
import com.belrevex.magic.model.settings.UpdateDesc;
import com.belrevex.magic.service.UpdateService;

import java.util.ArrayList;
import java.util.List;

/**
 * 提示是否下载新版本的dialog窗口
 * 
 */
public class DownloadMessageDialogActivity extends Activity{
	public static final int RESULT_CODE_DOWNLOAD_NOW = 10;
	public static final int RESULT_CODE_NEXT_TIME = 11;
	private static final String TAG = "DownloadMessageDialogActivity";
	/**
	 * Wraps each description and ends it with a line break.
	 */
	private static final String TEXT_FORMAT = "<font >%s</font><br/>";
	private Context context = this;
	private Button positiveButton;
	private Button negativeButton;
	private TextView titleView;
	private TextView contentView;
	private boolean isForcedUpdating;
	/**
	 * Placeholder defaults that initData overwrites from appVersion.
	 */
	private String updateUrl = "";
	private List<UpdateDesc> updateDescList = new ArrayList<UpdateDesc>();
	private AppVersion appVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mc_dialog);
		
		initData();
		initView();
	}
	
	/**
	 * Requires the "appVersion" extra. Only an isForcedUpdating value of 1 counts as forced.
	 */
	private void initData() {
		appVersion = (AppVersion) getIntent().getSerializableExtra("appVersion");
		isForcedUpdating = (appVersion.getIsForcedUpdating() == 1 ? true : false);
		updateUrl = appVersion.getUpdateUrl();
		updateDescList = appVersion.getUpdateDescList();
	}

	private void initView() {
		positiveButton = (Button) findViewById(R.id.positiveButton);
		if ( isForcedUpdating ) {
			positiveButton.setVisibility( View.GONE );
		} else {
			positiveButton.setText( R.string.setting_nexttime );
			positiveButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(RESULT_CODE_NEXT_TIME);
					finish();
				}
			});
		}		
		
		negativeButton = (Button) findViewById(R.id.negativeButton);
		negativeButton.setText( R.string.setting_download_now );
		negativeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// UpdateService receives the download URL under "url" and a display name under
				// "NAME".
				Intent updateIntent = new Intent(context, UpdateService.class);
				updateIntent.putExtra("url", updateUrl);
				updateIntent.putExtra("NAME", getString(R.string.setting_download_new_version));
				startService(updateIntent);
				setResult(RESULT_CODE_DOWNLOAD_NOW);
				finish();
			}
		});
		
		titleView = (TextView) findViewById(R.id.title);
		contentView = (TextView) findViewById(R.id.message);
		titleView.setText(R.string.setting_update_title);

		// Two descriptions "A" and "B" become "<font >A</font><br/><font >B</font><br/>", which
		// Html.fromHtml renders as two lines. An empty list leaves the content blank.
		String strArray = "";
		for (UpdateDesc u : updateDescList) {
			strArray += String.format(TEXT_FORMAT, u.getDesc());
		}

		Spanned strSpann =Html.fromHtml(strArray);
		contentView.setText(strSpann);
	}

	/**
	 * Returns true for Back and Home without acting, so the dialog stays open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return true;
        case KeyEvent.KEYCODE_HOME:
            return true;
        default:
            return super.onKeyDown(keyCode, event);
		}
	}
}
