package com.belrevex.bluetoothlegatt.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrevex.bluetoothlegatt.exception.BLEException;
import com.belrevex.bluetoothlegatt.exception.BLENotEnabledException;
import com.belrevex.bluetoothlegatt.exception.BLENotSupportException;
import com.belrevex.bluetoothlegatt.exception.BLEScanTimeOutException;
import com.belrevex.bluetoothlegatt.exception.BLESendTimeOutException;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The link to the bracelet over Bluetooth LE: scans for it by MAC address, connects, and
 * exchanges request frames for replies. Its methods block, so they run off the main thread.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class BleClient {
    private static final String TAG = BleClient.class.getSimpleName();

    /**
     * The bracelet's GATT service. A request frame is written to WRITE_CHARACTERISTIC; the reply
     * comes back as notifications of NOTIFY_CHARACTERISTIC, at most 20 bytes each, switched on
     * through its client characteristic configuration descriptor.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long a scan looks for the bracelet, timed on the main looper. */
    public static final long SCAN_PERIOD = 10000;
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long REQUEST_TIMEOUT = 5000;

    private static BleClient instance;

    private volatile BluetoothGatt gatt;
    private volatile String address;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean connected;
    private volatile Runnable onConnectionLost;

    private final Object lock = new Object();
    private CountDownLatch connecting;
    private boolean connectOk;
    private CountDownLatch replied;
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    public static synchronized BleClient getInstance() {
        if (instance == null) {
            instance = new BleClient();
        }
        return instance;
    }

    private BleClient() {
    }

    public boolean isConnected(String macAddress) {
        return connected && macAddress != null && macAddress.equalsIgnoreCase(address);
    }

    /**
     * Scans for the bracelet with this address and connects to it. onConnectionLost runs when
     * the bracelet drops the connection afterwards.
     */
    public synchronized void connect(Context context, String macAddress, Runnable onConnectionLost)
            throws BLEException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BLENotSupportException();
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            throw new BLENotSupportException();
        }
        if (!adapter.isEnabled()) {
            throw new BLENotEnabledException();
        }
        disconnect();
        String mac = macAddress.toUpperCase(Locale.US);
        BluetoothDevice device = scan(adapter, mac);

        CountDownLatch done = new CountDownLatch(1);
        synchronized (lock) {
            connecting = done;
            connectOk = false;
        }
        this.onConnectionLost = onConnectionLost;
        address = mac;
        // The callbacks may run before connectGatt returns, so they use the gatt they are given.
        gatt = device.connectGatt(context, false, callback);
        boolean ok = await(done, CONNECT_TIMEOUT);
        synchronized (lock) {
            ok = ok && connectOk;
            connecting = null;
        }
        if (!ok) {
            disconnect();
            BLEException e = new BLEException(-6);
            e.addMsg("connect", mac);
            throw e;
        }
        Log.i(TAG, "connected to " + mac);
    }

    private BluetoothDevice scan(BluetoothAdapter adapter, final String mac) throws BLEException {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new BLENotEnabledException();
        }
        final CountDownLatch found = new CountDownLatch(1);
        final BluetoothDevice[] device = new BluetoothDevice[1];
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (mac.equals(result.getDevice().getAddress())) {
                    device[0] = result.getDevice();
                    found.countDown();
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "scan failed " + errorCode);
                found.countDown();
            }
        };
        Runnable stop = new Runnable() {
            @Override
            public void run() {
                found.countDown();
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(stop, SCAN_PERIOD);
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setDeviceAddress(mac).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
        // The main looper ends the scan after SCAN_PERIOD; the wait here only guards against a
        // main looper that does not run.
        await(found, SCAN_PERIOD * 3);
        handler.removeCallbacks(stop);
        scanner.stopScan(scanCallback);
        if (device[0] == null) {
            throw new BLEScanTimeOutException();
        }
        return device[0];
    }

    /**
     * Writes one request frame and returns the whole reply, gathered from the notifications
     * until as many bytes as its length byte (byte 1) tells have come.
     */
    public synchronized byte[] request(byte[] command) throws BLEException {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (!connected || g == null || characteristic == null) {
            throw new BLESendTimeOutException();
        }
        CountDownLatch done = new CountDownLatch(1);
        synchronized (lock) {
            reply.reset();
            replied = done;
        }
        characteristic.setValue(command);
        boolean written = g.writeCharacteristic(characteristic);
        boolean complete = written && await(done, REQUEST_TIMEOUT);
        byte[] data;
        synchronized (lock) {
            replied = null;
            data = reply.toByteArray();
            complete = complete && isComplete(data);
        }
        if (!complete) {
            BLESendTimeOutException e = new BLESendTimeOutException();
            e.addMsg("received", String.valueOf(data.length));
            throw e;
        }
        return data;
    }

    public void disconnect() {
        connected = false;
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        endRequest();
    }

    private static boolean isComplete(byte[] data) {
        return data.length >= 2 && data.length >= (data[1] & 0xFF);
    }

    private static boolean await(CountDownLatch latch, long millis) {
        try {
            return latch.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void endConnect(boolean ok) {
        synchronized (lock) {
            if (connecting != null) {
                connectOk = ok;
                connecting.countDown();
            }
        }
    }

    private void endRequest() {
        synchronized (lock) {
            if (replied != null) {
                replied.countDown();
            }
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.i(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                connected = false;
                endConnect(false);
                endRequest();
                Runnable lost = onConnectionLost;
                if (wasConnected && lost != null) {
                    lost.run();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS
                    ? g.getService(SERVICE_UUID) : null;
            if (service == null) {
                Log.e(TAG, "bracelet service not found, status " + status);
                endConnect(false);
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            if (writeCharacteristic == null || notify == null
                    || !g.setCharacteristicNotification(notify, true)) {
                endConnect(false);
                return;
            }
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(config)) {
                endConnect(false);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            connected = status == BluetoothGatt.GATT_SUCCESS;
            endConnect(connected);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (!NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            byte[] packet = characteristic.getValue();
            synchronized (lock) {
                // A packet that comes while no request waits is dropped.
                if (replied == null || packet == null) {
                    return;
                }
                reply.write(packet, 0, packet.length);
                if (isComplete(reply.toByteArray())) {
                    replied.countDown();
                }
            }
        }
    };
}
