/*
 * Collects a nickname and an optional portrait after registration and saves them through the user
 * mediator. Tapping the avatar opens a picker dialog. A gallery pick (request 5) or a camera shot
 * (request 6) is handed to CropImageActivity (request 7), and the cropped file is uploaded on a
 * background task whose returned name is kept in uploadedImageName. Tapping next first has the
 * server verify the nickname, then submits it, together with that name if one is stored, and opens
 * SettingsUserInfoActivity on success. The title's back button is hidden and the back key is
 * consumed, so the user cannot step back from this form.
 */
package com.belrevex.magic.view.register;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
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
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;

import java.io.File;

public class RegisterAvatarActivity extends BaseActivity implements View.OnClickListener {

	protected UserMediator userMediator;
	private ImageView avatarView;
	private TextView titleView;
	private ImageButton backButton;
	private EditText nicknameEdit;
	private Button nextButton;
	/**
	 * Holds the activity itself so the anonymous task and dialog classes can pass it to toasts and
	 * progress dialogs.
	 */
	private Context context = this;
	/**
	 * Camera shots are written to this fixed name inside Constant.PATH_IMAGE_DIR, and the request
	 * 6 branch reads the same file back, so both places must use the same name.
	 */
	private static String avatarFileName = "headimage.png";
	/**
	 * Stays empty until an upload finishes, and submitAvatar sends only the nickname while it is
	 * empty; it is written from the upload task's background thread.
	 */
	private String uploadedImageName = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_avatar_v2);
		// Must be resolved before initViews, which reads the current user from it to prefill the
		// form.
		userMediator = (UserMediator) singletonLocator
				.getService("userMediator");
		initViews();
		MainApplication.getInstance().addActivity(this);
	}

	public void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.register_info);
		backButton = (ImageButton) findViewById(R.id.back);
		// Hiding the back control and consuming the back key in onKeyDown together keep the user
		// here until the profile is submitted.
		backButton.setVisibility(View.INVISIBLE);
		nextButton = (Button) findViewById(R.id.next_btn);
		avatarView = (ImageView) findViewById(R.id.avatar);
		nicknameEdit = (EditText) findViewById(R.id.nickname);
		nextButton.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		// Prefills from the current user: a stored nickname goes into the field and a stored
		// portrait is downloaded straight into avatarView.
		User user = userMediator.getUser();
		String nickName = user.getNickname();
		String avatar = user.getPortrait();
		if (nickName != null) {
			nicknameEdit.setText(nickName);
		}
		if (avatar != null) {
			ImageTransferUtil.getInstance().executeDownImage(
					user.getPortrait(), avatarView, new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (1 == msg.arg1) {
								// 下载完成后调用此方法
								if ((msg.obj instanceof Bitmap)) {
								}
							}
						}
					});
		}

	}

	/**
	 * 提交昵称，然后提交头像
	 */
	private void submitNickname() {
		final String nickname = nicknameEdit.getText().toString();
		// Validation runs in order: empty nickname first, then the local format check, and only a
		// name passing both starts the server check.
		if (VerifyUtil.isEmptyStr(nickname)) {
			ToastHelper.showToast(
					getString(R.string.register_check_nic_null_tip), context);
		} else if (!VerifyUtil.checkNickname(nickname)) {
			ToastHelper.showToast(getString(R.string.register_check_nic_tip),
					context);
		} else {
			new AsyncTask<Object, String, Boolean>() {
				@Override
				protected void onPreExecute() {
					ProgressHelper.show(
							getString(R.string.register_check_nic_wait),
							context);
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					try {
						// verifyNickName signals rejection by throwing MCException; its message
						// goes through publishProgress so the toast is shown on the UI thread.
						userMediator.verifyNickName(nickname);
						return true;
					} catch (MCException e) {
						e.printStackTrace();
						this.publishProgress(e.getMessage());
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					ProgressHelper.dismiss();
					if (result) {
						// The profile update starts only after the server accepted the nickname;
						// on rejection the user stays on the form with the error toast as the only
						// feedback.
						submitAvatar(nickname);
					}
				}

				@Override
				protected void onProgressUpdate(String... values) {
					ToastHelper.showToast(values[0], context);
				}
			}.execute();
		}
	}

	private void submitAvatar(final String nickname) {
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected void onPreExecute() {
				ProgressHelper.show(getString(R.string.common_submitting), context);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					// With no uploaded image only the nickname is sent; otherwise the server-side
					// name returned by the upload is sent with it.
					if (VerifyUtil.isEmptyStr(uploadedImageName)) {
						userMediator.updateNickname(nickname);
					} else {
						userMediator.updateNicknameAndPortrait(nickname,
								uploadedImageName);
					}
					return true;
				} catch (MCException e) {
					e.printStackTrace();
					this.publishProgress(e.getMessage());
					return false;
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				ToastHelper.showToast(values[0], context);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				ProgressHelper.dismiss();
				if (result) {
					Intent intent = new Intent(context,
							SettingsUserInfoActivity.class);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
			}
		}.execute();
	}

	/**
	 * 显示照片选择对话框
	 */
	private void showAvatarPicker() {
		// The dialog subclass supplies the two actions, and each one dismisses the dialog before
		// launching the other app.
		PhotoPickDialog dlg = new PhotoPickDialog(this) {
			/**
			 * 从相册选择
			 */
			public void doGoToImg() {
				this.dismiss();
				Intent getImage = new Intent();
				getImage.setAction(Intent.ACTION_PICK);
				// Request code 5 marks this result as a gallery pick in onActivityResult.
				getImage.setType("image/*");
				// 从相册选择后，在通过startActivityForResult的onActivityResult接受返回值
				// 返回后参考onActivityResult
				startActivityForResult(getImage, 5);

			}

			/**
			 * 手机拍照
			 */
			public void doGoToPhone() {
				this.dismiss();
				String status = Environment.getExternalStorageState();
				// Without mounted external storage the camera choice does nothing, because the
				// photo has to be written under Constant.PATH_IMAGE_DIR.
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					try {

						File pathfile = new File(Constant.PATH_IMAGE_DIR);
						if (!pathfile.exists()) {
							// 创建存放照片的文件夹
							pathfile.mkdirs();
						}
						// 生成调用照相机拍照的Intent
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 指定照片保存路径（SD卡）
						Uri imgUri = Uri.fromFile(new File(pathfile,
								avatarFileName));
						intent.putExtra("orientation", 0);
						// EXTRA_OUTPUT makes the camera app write the image to that file, which is
						// why the request 6 branch ignores the result intent and reopens the file
						// by name.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
						startActivityForResult(intent, 6);// 用户点击了从照相机获取
					} catch (ActivityNotFoundException e) {
						// 没有可用的相机应用，忽略
					}
				}
			}
		};
		// 自定义标题
		Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
		AlignmentSpan.Standard centerAlignment = new AlignmentSpan.Standard(
				alignment);
		// 25 with dip set to true means 25 density-independent pixels; both spans cover the whole
		// title, for example 0 to 4 for a four-character string.
		AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(25, true);
		SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
		String title = getString(R.string.account_choose_pic);
		ssBuilder.append(title);
		ssBuilder.setSpan(centerAlignment, 0, title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssBuilder.setSpan(sizeSpan, 0, title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		dlg.setTitle(ssBuilder);

		dlg.show();
	}

	/**
	 * 头像操作返回处理
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A content URI (one with an authority) is resolved to a file path through MediaStore's
		// DATA column, while a URI without an authority is used directly as a file path.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			if (null != data) {
				Uri uri = data.getData();
				String path = "";
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver()
							.query(uri,
									new String[] { MediaStore.Images.Media.DATA },
									null, null, null);
					// 返回 没找到选择图片
					if (null == cursor) {
						ToastHelper
								.showToast(
										getString(R.string.account_pic_notfound),
										context);
						return;
					}
					// 光标移动至开头 获取图片路径
					int column = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					// An empty result and a missing DATA column both end with the same not-found
					// toast, and the cursor is closed before returning.
					if (!cursor.moveToFirst() || column == -1) {
						cursor.close();
						ToastHelper
								.showToast(
										getString(R.string.account_pic_notfound),
										context);
						return;
					}
					path = cursor.getString(column);
					cursor.close();
				} else {
					path = uri.getPath();
				}
				Log.i("RegisterAvatarActivity", "path=" + path);
				// 返回后裁剪替换图片
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("path", path);
				// Gallery picks and camera shots both pass through the crop screen under request
				// 7, so only cropped images reach the upload below.
				startActivityForResult(intent, 7);
			}
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			File imgFile = new File(Constant.PATH_IMAGE_DIR, avatarFileName);
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("path", imgFile.getAbsolutePath());
			startActivityForResult(intent, 7);
		} else if (requestCode == 7 && resultCode == RESULT_OK
				&& data != null) {
			// 获取截取过的图片
			final String path = data.getStringExtra("path");
			Log.i("RegisterAvatarActivity", "截取到的图片路径是 = " + path);
			// 上传头像
			new AsyncTask<Object, Void, String>() {

				@Override
				protected void onPreExecute() {
					ProgressHelper.show(context, null,
							getString(R.string.common_submitting), true, false);
				}

				@Override
				protected String doInBackground(Object... params) {
					// uploadImage returns the stored image name or null, and the field takes that
					// value either way, so a failed upload replaces any earlier name.
					uploadedImageName = ImageTransferUtil
							.uploadImage(
									"http://api.example/magic/upload/uploadFiles",
									path);
					Logger.info("RegisterAvatarActivity", "imgName--->"
							+ uploadedImageName);
					return uploadedImageName;
				}

				@Override
				protected void onPostExecute(String imgName) {
					ProgressHelper.dismiss();
					// On success the cropped local file is decoded and shown, so the server copy
					// is not downloaded again.
					if (imgName != null) {
						Bitmap bm = BitmapFactory.decodeFile(path);
						avatarView.setImageBitmap(bm);
					} else {
						ToastHelper.showToast(
								getString(R.string.account_upload_failed),
								context);
					}
				}
			}.execute();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the next button and the avatar image are registered with this listener.
		switch (v.getId()) {
		case R.id.next_btn:
			submitNickname();
			break;
		case R.id.avatar:
			showAvatarPicker();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed and answered with a tip, so this step cannot be left with the key;
		// every other key gets the default handling.
		case KeyEvent.KEYCODE_BACK:// 按返回键
			ToastHelper.showToast(getString(R.string.register_info_null_tip),
					context);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
