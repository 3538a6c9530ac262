package com.belrevex.magic.view.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.belrevex.magic.R;
import com.belrevex.magic.component.cropImage.BitmapHolder;
import com.belrevex.magic.component.cropImage.ZoomImageView;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪页面：移动、缩放、旋转图片，取方框内的部分存为小方图。<br>
 * 输入：extra "path"（原图文件）；返回：RESULT_OK 与 extra "path"（裁剪后的文件），取消为 RESULT_CANCELED。
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	/** 原图长边最多解码到的像素 */
	private static final int MAX_DECODE_SIZE = 1024;

	/** 裁剪结果的边长 */
	private static final int AVATAR_SIZE = 240;

	private static final String CROP_FILE_NAME = "avatar_crop.png";

	private CropImageView cropView;

	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		String path = getIntent().getStringExtra("path");
		bitmap = path == null ? null : decodeSampled(path);
		if (bitmap == null) {
			ToastHelper.showToast(R.string.account_pic_notfound, this);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		cropView = new CropImageView(this);
		((FrameLayout) findViewById(R.id.crop_container)).addView(cropView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		cropView.setBitmap(bitmap, true);

		findViewById(R.id.crop_cancel).setOnClickListener(this);
		findViewById(R.id.crop_rotate).setOnClickListener(this);
		findViewById(R.id.crop_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crop_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.crop_rotate:
			BitmapHolder holder = new BitmapHolder(bitmap);
			holder.setRotation((cropView.bitmapHolder.getRotation() + 90) % 360);
			cropView.setBitmapHolder(holder, true);
			break;
		case R.id.crop_confirm:
			String croppedPath = saveCropped();
			if (croppedPath == null) {
				ToastHelper.showToast(R.string.crop_save_failed, this);
				return;
			}
			Intent data = new Intent();
			data.putExtra("path", croppedPath);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	/**
	 * 按 2 的幂缩小解码，长边不超过 MAX_DECODE_SIZE；文件不是图片时返回 null
	 */
	private Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 把方框内显示的部分画到 AVATAR_SIZE 见方的图上，存到 Constant.PATH_IMAGE_DIR
	 */
	private String saveCropped() {
		RectF frame = cropView.getCropFrame();
		if (frame.width() <= 0) {
			return null;
		}
		Bitmap avatar = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(avatar);
		canvas.drawColor(Color.WHITE);
		Matrix matrix = new Matrix(cropView.getImageMatrix());
		matrix.postTranslate(-frame.left, -frame.top);
		float scale = AVATAR_SIZE / frame.width();
		matrix.postScale(scale, scale);
		canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

		File dir = new File(Constant.PATH_IMAGE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, CROP_FILE_NAME);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 可拖动、双指缩放的图片，中间画一个方形裁剪框
	 */
	static class CropImageView extends ZoomImageView {

		private final Paint framePaint = new Paint();
		private final Paint shadePaint = new Paint();
		private final RectF frame = new RectF();

		private GestureDetector gestureDetector;
		private ScaleGestureDetector scaleDetector;

		CropImageView(Context context) {
			super(context);
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(3);
			shadePaint.setColor(0x88000000);
			gestureDetector = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							translateAndUpdate(-distanceX, -distanceY);
							return true;
						}
					});
			scaleDetector = new ScaleGestureDetector(context,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							float scale = Math.max(1.0F, getScale() * detector.getScaleFactor());
							zoomTo(scale, detector.getFocusX(), detector.getFocusY());
							return true;
						}
					});
		}

		/** 裁剪框：视图中央、取短边的 80% */
		RectF getCropFrame() {
			float side = Math.min(getWidth(), getHeight()) * 0.8F;
			float left = (getWidth() - side) / 2.0F;
			float top = (getHeight() - side) / 2.0F;
			frame.set(left, top, left + side, top + side);
			return frame;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaleDetector.onTouchEvent(event);
			if (!scaleDetector.isInProgress()) {
				gestureDetector.onTouchEvent(event);
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			RectF r = getCropFrame();
			canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
			canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shadePaint);
			canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
			canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shadePaint);
			canvas.drawRect(r, framePaint);
		}
	}
}
