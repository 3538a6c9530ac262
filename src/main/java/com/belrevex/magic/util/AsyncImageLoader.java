/*
 * Serves images by URL, first from a disk cache and otherwise by downloading them on a background
 * thread. On a cache miss, loadDrawable pushes the URL onto a shared stack and starts a worker
 * unless one is already running. The worker pops URLs, downloads and decodes each one, saves it to
 * the cache, and posts the result to a handler that calls the ImageCallback. The worker and
 * callers share only the loading flag and the stack, and the stack is locked around each push and
 * pop. Cache files are named by a hash of the URL, so the load and save paths must build names the
 * same way.
 */
package com.belrevex.magic.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

public class AsyncImageLoader {

	/**
	 * True while a worker thread is draining the stack. loadDrawable checks it so it does not
	 * start a second worker, and the worker clears it once the stack is empty.
	 */
	boolean loading;
	ImageCallback imageCallback;
	Stack<String> loadStack;
	/**
	 * Built with the no-argument constructor, so it delivers messages on the looper of the thread
	 * that created this loader. The callback therefore runs on that thread, not on the worker.
	 */
	Handler loadImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadImageResult result = (LoadImageResult) msg.obj;
			imageCallback.imageLoaded(result.ImageDrawable, result.ImageUrl);
		}
	};

	public AsyncImageLoader(ImageCallback callback) {
		imageCallback = callback;
		// The cache folder is under external storage and is created if it is missing. Both the
		// cache lookup and saveBitmap build their paths from cachepath.
		File file = new File(Environment.getExternalStorageDirectory(), "belrevex_download");

		if (!file.exists()) {
			file.mkdirs();
		}

		cachepath = file.toString();
		loadStack = new Stack<String>();
	}

	/*
	 * Returns the cached drawable for the url if it exists locally. Otherwise
	 * queues the url for download and returns null; the callback gets the
	 * drawable later. A null or empty url returns null.
	 */
	@SuppressLint("NewApi")
	public Drawable loadDrawable(final String imageUrl) {
		Drawable drawable = null;
		if (imageUrl == null || imageUrl.isEmpty()) {
			return drawable;
		}

		drawable = loadFromLocal(imageUrl);
		if (drawable != null) {
			return drawable;
		}
		// The URL is pushed even if it is already queued, so a repeated request is downloaded
		// again.
		PushImageUrl(imageUrl);
		if (!loading) {
			loading = true;
			(new LoadImageThread()).start();
		}

		return null;
	}

	private Drawable loadImageFromUrl(String url) {
		BitmapDrawable drawable = null;
		try {
			URL downloadUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			connection.connect();
			InputStream downloadStream = connection.getInputStream();
			// Exceptions are caught below. If one is thrown before the drawable is built, null is
			// returned and passed to the callback.
			Bitmap imageBitmap = BitmapFactory.decodeStream(downloadStream);
			downloadStream.close();
			drawable = new BitmapDrawable(imageBitmap);
			saveBitmap(url, imageBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drawable;
	}

	private Drawable loadFromLocal(String url) {
		Drawable drawable = null;
		// The file name is the hashed URL plus an extension taken from the URL's ending. A URL
		// that does not end in png or gif is looked up as a .jpeg file.
		String cacheFilePath = getMD5Str(url);
		File file;

		if (url.endsWith(".png") || url.endsWith(".PNG")) {
			file = new File(cachepath, cacheFilePath + ".png");
		} else if (url.endsWith("gif") || url.endsWith(".GIF")) {
			file = new File(cachepath, cacheFilePath + ".gif");
		} else {
			file = new File(cachepath, cacheFilePath + ".jpeg");
		}

		if (file.exists()) {
			BitmapFactory.Options optsDownSample = new BitmapFactory.Options();
			optsDownSample.inSampleSize = 1;
			drawable = Drawable.createFromPath(file.getPath());
		}

		return drawable;
	}

	/**
	 * Because this is a stack, the most recently requested URL downloads first. Push and pop both
	 * lock the stack itself, since callers and the worker use it from different threads.
	 */
	private String PopImageUrl() {
		synchronized (loadStack) {
			String s = null;
			if (!loadStack.isEmpty()) {
				s = loadStack.pop();
			}

			return s;
		}
	}

	private void PushImageUrl(String url) {
		synchronized (loadStack) {
			loadStack.push(url);
		}
	}

	private void saveBitmap(String url, Bitmap bm) {
		// A URL ending in lowercase .png is saved as PNG, and any other URL except .gif is saved
		// as JPEG at quality 100. A .gif URL reaches the default branch and writes no file.
		int saveType = 0; // jpeg
		if (url.endsWith(".png")) {
			saveType = 1;
		} else if (url.endsWith(".gif")) {
			saveType = 2;
		}

		FileOutputStream b = null;
		try {
			File file;
			String tmp = getMD5Str(url);
			String cacheFilePath;
			switch (saveType) {
			case 0:
				cacheFilePath = cachepath + "/" + tmp + ".jpeg";
				file = new File(cacheFilePath);
				b = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, b);
				break;
			case 1:
				cacheFilePath = cachepath + "/" + tmp + ".png";
				file = new File(cacheFilePath);
				b = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.PNG, 100, b);
				break;
			default:
				break;
			}
			if (b != null) {
				b.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (b != null) {
					b.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hashes the URL's UTF-8 bytes with MD5 and writes two lowercase hex digits per byte, padding
	 * a single digit with a zero (byte 0x0A becomes "0a"). Of the 32 digits, only characters 8 to
	 * 23, the middle 16, are kept, and they are upper-cased. If MD5 is unavailable, the process
	 * exits.
	 */
	private static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.substring(8, 24).toString().toUpperCase();
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String url);
	}

	String cachepath;

	private class LoadImageResult {
		public Drawable ImageDrawable;
		public String ImageUrl;
	}

	public class LoadImageThread extends Thread {

		@Override
		public void run() {
			// Keeps popping URLs until the stack is empty, then clears loading so the next
			// loadDrawable call starts a new thread. Each popped URL, whether its download
			// succeeds or not, is sent to the handler as one message.
			while (loading == true) {
				String imageUrl;
				if ((imageUrl = PopImageUrl()) != null) {
					Message message = new Message();
					LoadImageResult result = new LoadImageResult();
					result.ImageUrl = imageUrl;
					result.ImageDrawable = loadImageFromUrl(imageUrl);
					message.obj = result;
					loadImageHandler.sendMessage(message);
				} else {
					loading = false;
				}
			}
		}

	}

}
