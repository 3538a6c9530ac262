// Replacement for the zxing sample's com.zxing.decoding.CaptureActivityHandler that the app
// carried, over the served com.google.zxing core. A preview frame reaches it as a message
// R.id.decode with obj the frame's bytes (luminance plane first, as a camera's YUV preview),
// arg1 its width and arg2 its height. It decodes the frame with zxing's MultiFormatReader (the
// formats and character set given, or zxing's defaults when null) and a decoded Result goes to
// CaptureActivity.handleDecode, with a grey thumbnail of the frame, through R.id.decode_succeeded.
// A frame without a code is dropped. Frames are decoded on the handler's own (main) thread.
package com.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrevex.magic.R;
import com.belrevex.magic.view.guide.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public final class CaptureActivityHandler extends Handler {
	private final CaptureActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running = true;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.decode_succeeded) {
			// Only the first code is handed on; the screen moves on from there.
			running = false;
			Object[] decoded = (Object[]) message.obj;
			activity.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
		}
	}

	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;
		} finally {
			reader.reset();
		}
		Bitmap thumbnail = Bitmap.createBitmap(source.renderThumbnail(), 0, source.getThumbnailWidth(),
				source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		obtainMessage(R.id.decode_succeeded, new Object[] { result, thumbnail }).sendToTarget();
	}

	/** Stops decoding and drops the frames and results still waiting. */
	public void quitSynchronously() {
		running = false;
		removeMessages(R.id.decode);
		removeMessages(R.id.decode_succeeded);
	}
}
