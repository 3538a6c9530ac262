package bracelet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belrevex.bluetoothlegatt.client.BleClient;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Puts a SimulatedBleBracelet within the app's reach through Robolectric's Bluetooth shadows:
 * the phone has Bluetooth LE, a scan finds the bracelet, connectGatt reaches it.
 */
public final class BleBraceletRig {

	private BleBraceletRig() {
	}

	/** A phone with Bluetooth LE; Bluetooth is on when on is true. */
	public static BluetoothAdapter bluetooth(Context context, boolean on) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
		shadowOf(adapter).setEnabled(on);
		return adapter;
	}

	/**
	 * Bluetooth on, and the bracelet in range: a scan finds it and a connection is accepted at
	 * once, its service found.
	 */
	public static void inRange(Context context, final SimulatedBleBracelet bracelet) {
		BluetoothAdapter adapter = bluetooth(context, true);
		BluetoothDevice device = adapter.getRemoteDevice(bracelet.getMacAddress());
		shadowOf(device).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt gatt) {
						ShadowBluetoothGatt shadow = shadowOf(gatt);
						BluetoothGattService service = bracelet.newGattService();
						shadow.addDiscoverableService(service);
						shadow.allowCharacteristicNotification(
								service.getCharacteristic(BleClient.NOTIFY_CHARACTERISTIC_UUID));
						shadow.setGattCallback(bracelet.link(service, shadow.getGattCallback()));
						gatt.connect();
					}
				});
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
	}

	/**
	 * Runs the main looper until done is true, moving its clock on by step each round; gives up
	 * after 10 seconds of real time.
	 */
	public static boolean runUntil(Callable<Boolean> done, Duration step) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			if (done.call()) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}
}
