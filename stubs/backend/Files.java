/*
 * Part of the small working replacement of the app's backend (stubs/backend/): the files it
 * serves by GET. Uploaded avatars are kept in memory and served at /image/userHeadImage/<name>.
 * Offline training packages come from data/offLinePackage/: a file there is served as it is, and a
 * folder <name>/ is served as <name>.zip holding that folder (the layout the training screens
 * unpack). App packages come from data/download/ at /app-download/<file> in the same way.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Files {

	static final String HEAD_IMAGE_PATH = "/image/userHeadImage/";
	static final String PACKAGE_PATH = "/app-image/offLinePackage/";
	static final String DOWNLOAD_PATH = "/app-download/";

	static class Content {
		final byte[] data;
		final String type;

		Content(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	private final Map<String, Content> headImages = new HashMap<String, Content>();
	private final Map<String, Content> served = new HashMap<String, Content>();

	Files(File dataDir) throws IOException {
		load(new File(dataDir, "offLinePackage"), PACKAGE_PATH, true);
		load(new File(dataDir, "download"), DOWNLOAD_PATH, false);
	}

	private void load(File folder, String path, boolean zipWithFolder) throws IOException {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isFile()) {
				served.put(path + child.getName(), new Content(read(child), typeOf(child.getName())));
			} else if (child.isDirectory()) {
				String name = child.getName();
				boolean apk = name.endsWith(".apk");
				String fileName = apk ? name : name + ".zip";
				served.put(path + fileName, new Content(zip(child, zipWithFolder && !apk), typeOf(fileName)));
			}
		}
	}

	synchronized Content find(String path) {
		if (path.startsWith(HEAD_IMAGE_PATH)) {
			return headImages.get(path.substring(HEAD_IMAGE_PATH.length()));
		}
		return served.get(path);
	}

	boolean hasDownload(String fileName) {
		return served.containsKey(DOWNLOAD_PATH + fileName);
	}

	/** Keeps an uploaded avatar under a new name each time (the app caches images by URL). */
	synchronized String saveHeadImage(byte[] data, String givenName) {
		String extension = ".jpg";
		if (data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			extension = ".png";
		} else if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			extension = ".gif";
		} else if (givenName != null && givenName.toLowerCase().endsWith(".png")) {
			extension = ".png";
		}
		String name = UUID.randomUUID().toString().replace("-", "") + extension;
		headImages.put(name, new Content(data, typeOf(name)));
		return name;
	}

	synchronized boolean hasHeadImage(String name) {
		return headImages.containsKey(name);
	}

	private static String typeOf(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".png")) {
			return "image/png";
		}
		if (lower.endsWith(".gif")) {
			return "image/gif";
		}
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (lower.endsWith(".zip")) {
			return "application/zip";
		}
		if (lower.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	private static byte[] read(File file) throws IOException {
		return BackendServer.readAll(new FileInputStream(file));
	}

	private static byte[] zip(File folder, boolean withFolder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String prefix = withFolder ? folder.getName() + "/" : "";
		if (withFolder) {
			zip.putNextEntry(entry(prefix));
			zip.closeEntry();
		}
		addFolder(zip, folder, prefix);
		zip.close();
		return bytes.toByteArray();
	}

	/* a fixed time, so a package is the same bytes after a restart and a resumed download fits */
	private static ZipEntry entry(String name) {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(1388534400000L);
		return entry;
	}

	private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				zip.putNextEntry(entry(prefix + child.getName() + "/"));
				zip.closeEntry();
				addFolder(zip, child, prefix + child.getName() + "/");
			} else {
				zip.putNextEntry(entry(prefix + child.getName()));
				zip.write(read(child));
				zip.closeEntry();
			}
		}
	}
}
