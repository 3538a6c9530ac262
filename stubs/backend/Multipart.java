/*
 * Part of the small working replacement of the app's backend (stubs/backend/): reads a
 * multipart/form-data body, as an image upload sends it. Text parts become form parameters; the
 * first part with a file name (or any non-text part) becomes the uploaded file.
 */
package backend;

import java.util.Arrays;

class Multipart {

	static void parse(byte[] body, String contentType, BackendServer.Params params) {
		String boundary = null;
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith("boundary=")) {
				boundary = piece.substring(9);
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
		}
		if (boundary == null) {
			params.fileData = body;
			params.fileType = contentType;
			return;
		}
		byte[] marker = ("--" + boundary).getBytes(BackendServer.UTF8);
		int at = indexOf(body, marker, 0);
		while (at >= 0) {
			int partStart = at + marker.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart = skipLineEnd(body, partStart);
			int next = indexOf(body, marker, partStart);
			if (next < 0) {
				break;
			}
			int partEnd = next;
			if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
				partEnd -= 2;
			} else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
				partEnd -= 1;
			}
			readPart(Arrays.copyOfRange(body, partStart, Math.max(partStart, partEnd)), params);
			at = next;
		}
	}

	private static void readPart(byte[] part, BackendServer.Params params) {
		byte[] blank = "\r\n\r\n".getBytes(BackendServer.UTF8);
		int headerEnd = indexOf(part, blank, 0);
		int contentStart = headerEnd + 4;
		if (headerEnd < 0) {
			headerEnd = indexOf(part, "\n\n".getBytes(BackendServer.UTF8), 0);
			contentStart = headerEnd + 2;
		}
		if (headerEnd < 0) {
			return;
		}
		String headers = new String(part, 0, headerEnd, BackendServer.UTF8);
		byte[] content = Arrays.copyOfRange(part, contentStart, part.length);
		String name = attribute(headers, "name");
		String fileName = attribute(headers, "filename");
		String type = null;
		for (String line : headers.split("\r?\n")) {
			if (line.toLowerCase().startsWith("content-type:")) {
				type = line.substring(13).trim();
			}
		}
		boolean text = type == null || type.toLowerCase().startsWith("text/");
		if (fileName == null && text) {
			if (name != null) {
				params.values.put(name, new String(content, BackendServer.UTF8));
			}
		} else if (params.fileData == null) {
			params.fileData = content;
			params.fileName = fileName;
			params.fileType = type;
		}
	}

	private static String attribute(String headers, String key) {
		String lower = headers.toLowerCase();
		int at = 0;
		while ((at = lower.indexOf(key + "=", at)) >= 0) {
			boolean whole = at == 0 || !Character.isLetterOrDigit(lower.charAt(at - 1));
			int start = at + key.length() + 1;
			if (whole) {
				if (start < headers.length() && headers.charAt(start) == '"') {
					int end = headers.indexOf('"', start + 1);
					return headers.substring(start + 1, end < 0 ? headers.length() : end);
				}
				int end = start;
				while (end < headers.length() && headers.charAt(end) != ';' && headers.charAt(end) != '\r'
						&& headers.charAt(end) != '\n') {
					end++;
				}
				return headers.substring(start, end).trim();
			}
			at = start;
		}
		return null;
	}

	private static int skipLineEnd(byte[] body, int at) {
		if (at < body.length && body[at] == '\r') {
			at++;
		}
		if (at < body.length && body[at] == '\n') {
			at++;
		}
		return at;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
