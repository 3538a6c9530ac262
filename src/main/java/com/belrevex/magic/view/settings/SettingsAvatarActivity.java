/*
 * Lets the user change their nickname and avatar, pre-filled from UserMediator's current user.
 * Tapping the avatar opens a dialog that either picks an image from the gallery or takes a camera
 * shot. Either image path goes to CropImageActivity, and the cropped file is uploaded in the
 * background. The upload stores the server-side name in the imgName field. The complete button
 * checks the nickname locally, verifies it on the server and then submits it. The portrait is
 * submitted too only if an upload has already set imgName, so the upload must finish before the
 * save for the new avatar to be sent.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.Constant;
import com.belrevex.magic.util.ImageTransferUtil;
import com.belrevex.magic.util.VerifyUtil;
import com.belrevex.magic.view.register.CropImageActivity;
import com.belrevex.magic.view.register.PhotoPickDialog;

import java.io.File;

public class SettingsAvatarActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. FLAG_MODIFY_FINISH
	 * tags the crop screen's result whichever source the image came from.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int FLAG_MODIFY_FINISH = 7;
	/**
	 * The camera writes to this file name, and onActivityResult rebuilds the same path from
	 * Constant.PATH_IMAGE_DIR, so both places must stay in step. Each capture overwrites the
	 * previous one.
	 */
	private static String localTempImageFileName = "headimage.png";
	private String TAG = "SettingsAvatarActivity";
	private Activity context = this;
	private UserMediator userMediator;

	private ImageButton backView;
	private TextView titleView;
	private Button nextView;

	private ImageView avatarView;
	private EditText nicknameView;
	/**
	 * Server-side name of the last uploaded avatar. While it is empty, submit updates only the
	 * nickname.
	 */
	private String imgName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_avatar_v2);
		// The mediator must be set before initView, which reads the current user from it.
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		initView();
	}

	public void initView() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.title_modify_profile);
		backView = (ImageButton) this.findViewById(R.id.back);
		nextView = (Button) this.findViewById(R.id.next_btn);
		nextView.setText(R.string.common_complete);
		avatarView = (ImageView) findViewById(R.id.avatar);
		nicknameView = (EditText) findViewById(R.id.nickname);


		backView.setOnClickListener(this);
		nextView.setOnClickListener(this);
		avatarView.setOnClickListener(this);

		// getUser() is used without a null check here, so a user must be present when this screen
		// opens.
		User user = userMediator.getUser();
		String nickname = user.getNickname();
		String portraitUrl = user.getPortrait();
		if (nickname != null) {
			nicknameView.setText(nickname);
		}
		if (portraitUrl != null) {
			// Loads the portrait into avatarView asynchronously. The Handler only passes messages
			// to its superclass.
			ImageTransferUtil.getInstance().executeDownImage(
					user.getPortrait(), avatarView, new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
						}
					});
		}
	}
	/**
	 * Two-stage save. An empty nickname or one that fails checkNickname shows a toast and sends no
	 * request. Otherwise the server verifies the nickname in the background, and only a true
	 * result leads to submit.
	 */
	private void updateUserAvatar() {
		final String nickname = nicknameView.getText().toString();

		if (VerifyUtil.isEmptyStr(nickname)) {
			ToastHelper.showToast(getResources().getString(R.string.profile_nickname_cannot_be_empty), context);
		} else if (!VerifyUtil.checkNickname(nickname)) {
			ToastHelper.showToast(getResources().getString(R.string.profile_nickname_length_is_wrong), context);
		} else {
			new AsyncTask<Object, String, Boolean>() {
				protected void onPreExecute() {
					String submit_tip = getResources().getString(R.string.profile_verifying_nickname);
					ProgressHelper.show(submit_tip, context);
				}

				protected Boolean doInBackground(Object... params) {
					boolean result = false;
					try {
						// Rejection arrives as an MCException. Its message is published so
						// onProgressUpdate can toast it on the UI thread, and result stays false.
						userMediator.verifyNickName(nickname);
						result = true;
					} catch (MCException e) {
						e.printStackTrace();
						this.publishProgress(e.getMessage());
					}
					return result;
				}

				protected void onProgressUpdate(String... values) {
					ToastHelper.showToast(values[0], context);
				}

				protected void onPostExecute(Boolean b) {
					// The progress dialog is dismissed on both outcomes; submit shows its own
					// dialog.
					ProgressHelper.dismiss();
					if (b) { //成功之后提交修改好的用户信息
						submit(nickname);
					}
				}
			}.execute();
		}
	}

	private void submit(final String nickname) {
		new AsyncTask<Object, String, Boolean>() {
			protected void onPreExecute() {
				String submit_tip = getResources().getString(R.string.common_submitting);
				ProgressHelper.show(submit_tip, context);
			}

			protected Boolean doInBackground(Object... params) {
				boolean result = false;
				try {
					// An empty imgName means no avatar was uploaded on this screen, so only the
					// nickname is sent. Otherwise both the nickname and the uploaded name are
					// sent.
					if (VerifyUtil.isEmptyStr(imgName)) {
						userMediator.updateNickname(nickname);
					} else {
						userMediator.updateNicknameAndPortrait(nickname, imgName);
					}
					result = true;
				} catch (MCException e) {
					e.printStackTrace();
					this.publishProgress(e.getMessage());
				}
				return result;
			}

			protected void onProgressUpdate(String... values) {
				ToastHelper.showToast(values[0], context);
			}

			protected void onPostExecute(Boolean b) {
				ProgressHelper.dismiss();
				if (b) {
					ToastHelper.showToast(getResources().getString(R.string.profile_update_success), context);
					// The screen closes only on success. On failure the error toast appears and
					// the edits stay so the user can retry.
					finish();
				}
			}
		}.execute();
	}
	
	private void uploadImgFile(){

		// Each choice dismisses the dialog before starting the external activity, whose result
		// returns to onActivityResult.
		PhotoPickDialog builder = new PhotoPickDialog(SettingsAvatarActivity.this){

			@Override
			public void doGoToImg() {
				dismiss();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, FLAG_CHOOSE_IMG);
			}

			@Override
			public void doGoToPhone() {
				dismiss();
				String status = Environment.getExternalStorageState();
				// The camera is offered only when external storage is mounted. Otherwise this
				// choice does nothing.
				if (status.equals(Environment.MEDIA_MOUNTED)) { // 判断是否有SD卡
					try {
						File f = new File(Constant.PATH_IMAGE_DIR);
						if (!f.exists()) {
							// The directory is created first so the camera app can write tempFile
							// into it.
							f.mkdirs();
						}

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						File tempFile = new File(f, localTempImageFileName);
						Uri uri = Uri.fromFile(tempFile);
						intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
						// EXTRA_OUTPUT makes the camera write the image to tempFile. That is why
						// the FLAG_CHOOSE_PHONE branch reads the file rather than the returned
						// Intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, FLAG_CHOOSE_PHONE);
					} catch (ActivityNotFoundException e) {
						// no camera app available; nothing to do
					}
				}
			}
		};
		// Centres the dialog title and sizes it at 25dp (dip is true), with both spans covering
		// the whole string from 0 to title.length().
		AlignmentSpan.Standard as = new AlignmentSpan.Standard(
				Alignment.ALIGN_CENTER);
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String title = getString(R.string.account_choose_pic);
		ssb.append(title);
		ssb.setSpan(as, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(ass, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setTitle(ssb);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Chain of results: pick or capture, then crop, then upload. Any result other than
		// RESULT_OK falls through and is ignored.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				// A URI with an authority is resolved to a file path through the MediaStore DATA
				// column. A URI without one has its path used directly.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (null == cursor) {
						String imgNotFoundTip = getResources().getString(R.string.profile_image_not_found);
						ToastHelper.showToast(imgNotFoundTip, context);
						return;
					}
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// An empty cursor or a missing DATA column gives the same "image not found"
					// toast as a null cursor. The cursor is closed before returning.
					if (!cursor.moveToFirst() || column == -1) {
						cursor.close();
						String imgNotFoundTip = getResources().getString(R.string.profile_image_not_found);
						ToastHelper.showToast(imgNotFoundTip, context);
						return;
					}
					String path = cursor.getString(column);
					cursor.close();
					Log.i(TAG, "path="+path);
					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				} else {
					Log.i(TAG, "path="+uri.getPath());
					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", uri.getPath());
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				}
			}
		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
			// The returned Intent is not read; the fixed temp file given as EXTRA_OUTPUT is
			// reopened instead.
			File tempFile = new File(Constant.PATH_IMAGE_DIR,
					localTempImageFileName);
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("path", tempFile.getAbsolutePath());
			startActivityForResult(intent, FLAG_MODIFY_FINISH);
		} else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {
			if (data != null) {
				// The crop screen returns the cropped file under the same "path" key used for its
				// input.
				final String path = data.getStringExtra("path");
				Log.i(TAG, "截取到的图片路径是 = " + path);
				new AsyncTask<Object, String, String>(){
					protected void onPreExecute() {
						String submit_tip = getResources().getString(R.string.common_submitting);
						ProgressHelper.show(context, null, submit_tip, true, false);
					};

					@SuppressWarnings("unused")
					@Override
					protected String doInBackground(Object... params) {
						// Runs off the UI thread and assigns the field itself, so a later submit
						// sends this portrait. A null name marks failure for onPostExecute.
						imgName = ImageTransferUtil.uploadImage("http://upload-server.example/magic/upload/uploadFiles", path);
						Logger.info(TAG, "imgName--->"+imgName);
						return imgName;
					}

					@Override
					protected void onPostExecute(String imgName) {
						ProgressHelper.dismiss();
						if (imgName != null) {
							Bitmap bitMap = BitmapFactory.decodeFile(path);
							avatarView.setImageBitmap(bitMap);
						} else {
							String fail = getResources().getString(R.string.profile_upload_fail);
							ToastHelper.showToast(fail, context);
						}
					};
				}.execute();			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch by view id: next_btn saves the profile and avatar opens the picker.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next_btn:
			updateUserAvatar();
			break;
		case R.id.avatar:
			uploadImgFile();
			break;
		}
	}
}
