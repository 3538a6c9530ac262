package com.belrevex.magic.util;

import android.content.Context;

import com.belrevex.magic.core.http.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the app's data files: each holds one JSON array whose elements are parsed with gson.
 */
public class FileUtil {

	/**
	 * Reads an asset such as "belrevex_data/hobbyList.data". Returns null when the asset is
	 * missing or is not a JSON array.
	 */
	public static <T> List<T> readArrayFromAssets(Context context, String assetPath, Class<T> cls) {
		try {
			return parseArray(context.getAssets().open(assetPath), cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as readArrayFromAssets for a file on storage.
	 */
	public static <T> List<T> readArrayFromFile(String path, Class<T> cls) {
		try {
			return parseArray(new FileInputStream(path), cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static <T> List<T> parseArray(InputStream in, Class<T> cls) throws Exception {
		return JsonUtil.fromJsonArray(readText(in), cls);
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
