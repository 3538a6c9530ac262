package com.belrevex.magic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading that keeps memory low: resources are decoded from their raw stream, by default
 * as RGB_565.
 */
public class BitmapUtil {

	public static Bitmap readBitmap(Context context, int resId) {
		return readBitmap(context, resId, Bitmap.Config.RGB_565);
	}

	public static Bitmap readBitmap(Context context, int resId, Bitmap.Config config) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = config;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Drawable readBitmapDrawable(Context context, int resId, Bitmap.Config config) {
		return new BitmapDrawable(context.getResources(), readBitmap(context, resId, config));
	}

	/**
	 * Decodes an image file; null if it cannot be read.
	 */
	public static Bitmap readBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * PNG bytes of the bitmap, recycling it afterwards when needRecycle is set.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
