// Stand-in for the zxing sample's com.zxing.camera.CameraManager that the app carried (the camera
// is a device, not there to run here): it keeps the preview surface it is given but opens no
// camera and hands out no preview frames. openDriver keeps its `throws IOException`, which the
// capture screen catches.
package com.zxing.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
	private static CameraManager cameraManager;

	private SurfaceHolder surfaceHolder;

	private CameraManager() {
	}

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		surfaceHolder = holder;
	}

	public void closeDriver() {
		surfaceHolder = null;
	}
}
