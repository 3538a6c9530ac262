package com.belrevex.magic.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.belrevex.magic.core.http.HttpClientHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Avatar transfer: downloads an image into an ImageView and uploads a local image file.
 */
public class ImageTransferUtil {

	private static final String BOUNDARY = "----belrevexImageBoundary";

	private static ImageTransferUtil instance;

	public static synchronized ImageTransferUtil getInstance() {
		if (instance == null) {
			instance = new ImageTransferUtil();
		}
		return instance;
	}

	/**
	 * Downloads url on a background thread. On success the bitmap is set on imageView and
	 * callback gets a message with arg1 1 and the Bitmap as obj; on failure arg1 is 0. Both run
	 * on the callback's thread.
	 */
	public void executeDownImage(final String url, final ImageView imageView, final Handler callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				callback.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
						Message msg = callback.obtainMessage();
						msg.arg1 = bitmap != null ? 1 : 0;
						msg.obj = bitmap;
						callback.sendMessage(msg);
					}
				});
			}
		}).start();
	}

	private static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts the file as multipart/form-data (one part "file") and returns the name the server
	 * gave it (the "data" of the {"ret":1,"data":...} reply), or null when the upload failed.
	 * Runs on the calling thread.
	 */
	public static String uploadImage(String uploadUrl, String filePath) {
		HttpPost post = new HttpPost(uploadUrl);
		try {
			File file = new File(filePath);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
			post.setEntity(entity);

			HttpResponse response = HttpClientHelper.execute(post);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			if (json.getInt("ret") != 1 || json.isNull("data")) {
				return null;
			}
			return json.getString("data");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			post.abort();
		}
	}
}
