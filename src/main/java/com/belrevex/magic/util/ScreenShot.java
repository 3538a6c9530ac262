package com.belrevex.magic.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.belrevex.magic.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screen captures for sharing: the capture is drawn into a bitmap, given a footer with the app
 * name and saved as a PNG under Constant.PATH_IMAGE_DIR.
 */
public class ScreenShot {

	/**
	 * The activity's window content without the status bar. Must run on the UI thread.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = Math.max(frame.top, 0);
		int width = view.getWidth();
		int height = view.getHeight() - statusBarHeight;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(0, -statusBarHeight);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * The whole content of the scroll view, including the part scrolled out of sight.
	 */
	public static Bitmap takeScrollViewShot(ScrollView scrollView) {
		int height = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			height += scrollView.getChildAt(i).getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(scrollView.getWidth(), 1),
				Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		scrollView.draw(canvas);
		return bitmap;
	}

	/**
	 * Saves the shot with the app-name footer; returns the file path, or null on failure.
	 */
	public static String shootLepao(Activity activity, Bitmap shot) {
		if (shot == null) {
			return null;
		}
		int footer = shot.getWidth() / 8;
		Bitmap image = Bitmap.createBitmap(shot.getWidth(), shot.getHeight() + footer,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(shot, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(footer / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(activity.getString(R.string.app_name_lepao), image.getWidth() / 2f,
				shot.getHeight() + footer * 2 / 3f, paint);
		return save(image);
	}

	/**
	 * The share image of a map snapshot (the map is drawn by its own surface, so it is captured
	 * apart from the window).
	 */
	public static String makeShareImage(Bitmap mapShot, Activity activity) {
		return shootLepao(activity, mapShot);
	}

	private static String save(Bitmap image) {
		try {
			File dir = new File(Constant.PATH_IMAGE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			try {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			image.recycle();
		}
	}
}
