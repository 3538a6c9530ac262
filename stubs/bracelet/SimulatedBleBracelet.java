package bracelet;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.belrevex.bluetoothlegatt.client.BleClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Simulated BLE bracelet: a stand-in for the bracelet hardware, not part of the app. It keeps a
 * bracelet's state (address, serial and firmware, battery, clock, step goal, the reminder window,
 * three alarms, the registered profile and the sport records of given days) and answers the
 * request frames DeviceCommander sends with reply frames in the formats Response parses.
 *
 * The phone reaches it over the GATT service of BleClient's UUIDs: newGattService() is the
 * service it offers, link() the phone-side callback that passes each frame written to the write
 * characteristic to the bracelet and returns its reply as notifications of at most 20 bytes
 * (once the phone has switched notifications on). Tests wire both into Robolectric's Bluetooth
 * shadows.
 *
 * Records are kept in 30-second units of the local day (the app's convention). A sport-data reply
 * counts them from its timestamp, the local midnight of the first record's day; a gap between
 * records is filled with an idle record, as a record lasts until the next one begins.
 */
public class SimulatedBleBracelet {
	private static final int UNITS_PER_DAY = 24 * 60 * 2;
	private static final int MAX_RECORDS_PER_REPLY = 40;
	/** Status of a reply to a command the bracelet does not know. */
	public static final int STATUS_UNKNOWN_COMMAND = 0x0F;

	private final String macAddress;
	private int serialNumber = 0x15030001;
	private int versionMajor = 1;
	private int versionMinor = 2;
	private int versionPatch = 0;
	private int firmwareBuild = 36;
	private int deviceType = 2;
	private int batteryLevel = 80;
	private int batteryVoltage = 3900;
	private long clockOffset;

	private int stepGoal = 10000;
	private int windowStartWord;
	private int windowEndWord;
	private final int[] alarmTimes = {0xFFFF, 0xFFFF, 0xFFFF};
	private final int[] alarmDays = {0, 0, 0};
	/** gender, height, weight, stride, age; null until registered. */
	private int[] profile;

	private final List<Record> records = new ArrayList<Record>();
	private final Map<Integer, Integer> refusals = new HashMap<Integer, Integer>();
	private final List<Integer> commands = new ArrayList<Integer>();

	private static class Record {
		long unit;
		int duration;
		int type;
		int steps;
		int calories;
		int intensity;
		int distance;
	}

	public SimulatedBleBracelet(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	// ---- what a run sets up ----

	public synchronized void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * Records a walk or run: one record a minute from start (epoch ms), stepsPerMinute steps each
	 * (at most 255), with the distance of the registered stride (70 cm before any).
	 */
	public synchronized void addActivity(long start, int minutes, int stepsPerMinute) {
		int stride = profile != null ? profile[3] : 70;
		long unit = toUnit(start);
		for (int i = 0; i < minutes; i++) {
			Record r = new Record();
			r.unit = unit + 2 * i;
			r.duration = 2;
			r.steps = Math.min(stepsPerMinute, 255);
			r.calories = r.steps * 2 / 5;
			r.intensity = Math.min(stepsPerMinute, 0xBF);
			r.distance = r.steps * stride / 100;
			records.add(r);
		}
		sortRecords();
	}

	/**
	 * Records sleep from start (epoch ms) with movements body movements over it.
	 */
	public synchronized void addSleep(long start, int minutes, int movements) {
		Record r = new Record();
		r.unit = toUnit(start);
		r.duration = minutes * 2;
		r.type = 1;
		r.steps = movements;
		records.add(r);
		sortRecords();
	}

	/**
	 * From now on the bracelet answers this command with this status (0 answers it again).
	 */
	public synchronized void refuse(int command, int status) {
		if (status == 0) {
			refusals.remove(command);
		} else {
			refusals.put(command, status);
		}
	}

	// ---- what a run reads back ----

	public synchronized int getRecordCount() {
		return records.size();
	}

	public synchronized int getStepGoal() {
		return stepGoal;
	}

	/** The profile registered last (gender, height, weight, stride, age), or null. */
	public synchronized int[] getProfile() {
		return profile == null ? null : profile.clone();
	}

	/** Alarm slot 0 to 2 as {time, days}; time 0xFFFF is an empty slot. */
	public synchronized int[] getAlarm(int slot) {
		return new int[] {alarmTimes[slot], alarmDays[slot]};
	}

	/** The reminder window as {start, end, on (0 or 1), interval in quarter hours}. */
	public synchronized int[] getReminder() {
		return new int[] {windowStartWord & 0xFFF, windowEndWord & 0xFFF, windowStartWord >>> 12,
				windowEndWord >>> 12};
	}

	/** The command bytes received, in order. */
	public synchronized List<Integer> getCommands() {
		return new ArrayList<Integer>(commands);
	}

	// ---- the protocol ----

	/**
	 * The reply to one request frame, or null for a frame that is not a request.
	 */
	public synchronized byte[] answer(byte[] frame) {
		if (frame == null || frame.length < 5 || (frame[0] & 0xFF) != 0xAF || frame[2] != 20) {
			return null;
		}
		int command = frame[3] & 0xFF;
		byte seq = frame[4];
		commands.add(command);
		Integer refusal = refusals.get(command);
		if (refusal != null) {
			return header(5, command, seq, refusal);
		}
		switch (command) {
		case 0x13:
			return extendedInfo(command, seq);
		case 0x07:
			profile = new int[] {frame[5] & 0xFF, frame[6] & 0xFF, frame[7] & 0xFF,
					frame[8] & 0xFF, u32(frame, 9)};
			return extendedInfo(command, seq);
		case 0x03:
			clockOffset = u32(frame, 5) * 1000L - System.currentTimeMillis();
			records.clear();
			return shortInfo(command, seq);
		case 0x02:
			return sportData(command, seq, u16(frame, 5), frame[7] & 0xFF);
		case 0x16:
			stepGoal = u16(frame, 5) * 2;
			windowStartWord = u16(frame, 7);
			windowEndWord = u16(frame, 9);
			for (int i = 0; i < 3; i++) {
				alarmTimes[i] = u16(frame, 11 + 3 * i);
				alarmDays[i] = frame[13 + 3 * i] & 0xFF;
			}
			return shortInfo(command, seq);
		case 0x5E:
			formatDevice();
			return header(5, command, seq, 0);
		default:
			return header(5, command, seq, STATUS_UNKNOWN_COMMAND);
		}
	}

	private void formatDevice() {
		records.clear();
		profile = null;
		stepGoal = 10000;
		windowStartWord = 0;
		windowEndWord = 0;
		Arrays.fill(alarmTimes, 0xFFFF);
		Arrays.fill(alarmDays, 0);
	}

	private byte[] header(int length, int command, byte seq, int status) {
		byte[] r = new byte[length];
		r[0] = (byte) 0xAF;
		r[1] = (byte) length;
		r[2] = (byte) command;
		r[3] = seq;
		r[4] = (byte) status;
		return r;
	}

	private byte[] shortInfo(int command, byte seq) {
		byte[] r = header(29, command, seq, 0);
		put(r, 5, stepGoal, 3);
		put(r, 8, windowStartWord & 0xFFF, 2);
		put(r, 10, windowEndWord & 0xFFF, 2);
		r[12] = (byte) ((windowStartWord >>> 12) << 4);
		put(r, 13, windowEndWord >>> 12, 2);
		putAlarms(r, 15);
		put(r, 24, firmwareBuild, 2);
		r[26] = (byte) batteryLevel;
		put(r, 27, batteryVoltage, 2);
		return r;
	}

	private byte[] extendedInfo(int command, byte seq) {
		byte[] r = header(69, command, seq, 0);
		r[12] = (byte) versionMajor;
		r[13] = (byte) versionMinor;
		r[14] = (byte) versionPatch;
		// time format, unit system, wear hand and screen orientation stay 0
		long now = System.currentTimeMillis() + clockOffset;
		put(r, 19, (int) (now / 1000), 4);
		put(r, 24, serialNumber, 4);
		r[28] = (byte) batteryLevel;
		r[29] = (byte) deviceType;
		put(r, 30, batteryVoltage, 2);
		put(r, 32, stepGoal, 3);
		long today = toUnit(now) / UNITS_PER_DAY;
		int[] t = dayTotals(today);
		int[] y = dayTotals(today - 1);
		put(r, 35, t[0], 3);
		put(r, 38, t[1], 3);
		put(r, 41, t[2], 2);
		put(r, 43, y[0], 3);
		put(r, 46, y[1], 3);
		put(r, 49, y[2], 2);
		put(r, 51, windowStartWord & 0xFFF, 2);
		put(r, 53, windowEndWord & 0xFFF, 2);
		r[55] = (byte) ((windowStartWord >>> 12) << 4);
		put(r, 56, windowEndWord >>> 12, 2);
		putAlarms(r, 58);
		put(r, 67, firmwareBuild, 2);
		return r;
	}

	private void putAlarms(byte[] r, int at) {
		for (int i = 0; i < 3; i++) {
			put(r, at + 3 * i, alarmTimes[i], 2);
			r[at + 3 * i + 2] = (byte) alarmDays[i];
		}
	}

	/** steps, distance, calories of the activity records of one day. */
	private int[] dayTotals(long day) {
		int[] totals = new int[3];
		for (Record r : records) {
			if (r.type == 0 && r.unit / UNITS_PER_DAY == day) {
				totals[0] += r.steps;
				totals[1] += r.distance;
				totals[2] += r.calories;
			}
		}
		return totals;
	}

	/**
	 * Records index to index + count (at most 40): header with the count still left after them
	 * and the timestamp, 6 bytes a record, then the start of the next record (or the end of the
	 * last) for the last record's duration.
	 */
	private byte[] sportData(int command, byte seq, int index, int count) {
		List<Record> list = withIdleGaps();
		int from = Math.min(index, list.size());
		int n = Math.min(Math.min(count, MAX_RECORDS_PER_REPLY), list.size() - from);
		byte[] r = header(11 + 6 * n + 2, command, seq, 0);
		long base = list.isEmpty() ? toUnit(System.currentTimeMillis() + clockOffset) / UNITS_PER_DAY
				* UNITS_PER_DAY : list.get(0).unit / UNITS_PER_DAY * UNITS_PER_DAY;
		put(r, 5, list.size() - from - n, 2);
		put(r, 7, (int) ((base * 30000L - TimeZone.getDefault().getRawOffset()) / 1000), 4);
		int at = 11;
		for (int i = from; i < from + n; i++) {
			Record rec = list.get(i);
			int start = (int) (rec.unit - base);
			if (start >= 1 << 14) {
				throw new IllegalStateException("records span more days than a reply can count");
			}
			r[at] = (byte) ((rec.type << 6) | (start >> 8));
			r[at + 1] = (byte) start;
			if (rec.type == 0) {
				r[at + 2] = (byte) rec.steps;
				r[at + 3] = (byte) Math.min(rec.calories / 16, 255);
				r[at + 4] = (byte) rec.intensity;
				r[at + 5] = (byte) Math.min(rec.distance / 16, 255);
			} else {
				put(r, at + 2, rec.calories, 2);
				put(r, at + 4, Math.min(rec.steps, 0xBFFF), 2);
			}
			at += 6;
		}
		if (n > 0) {
			Record last = list.get(from + n - 1);
			long next = from + n < list.size() ? list.get(from + n).unit : last.unit + last.duration;
			put(r, at, (int) (next - base), 2);
		}
		return r;
	}

	private List<Record> withIdleGaps() {
		List<Record> list = new ArrayList<Record>();
		for (int i = 0; i < records.size(); i++) {
			Record r = records.get(i);
			list.add(r);
			long end = r.unit + r.duration;
			if (i + 1 < records.size() && records.get(i + 1).unit > end) {
				Record idle = new Record();
				idle.unit = end;
				list.add(idle);
			}
		}
		return list;
	}

	private void sortRecords() {
		Collections.sort(records, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				return a.unit < b.unit ? -1 : a.unit == b.unit ? 0 : 1;
			}
		});
	}

	/** 30-second units since 1970 on the local calendar (raw offset, as TimeUtil counts days). */
	private static long toUnit(long millis) {
		return Math.floorDiv(millis + TimeZone.getDefault().getRawOffset(), 30000L);
	}

	private static void put(byte[] r, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			r[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
		}
	}

	private static int u16(byte[] f, int at) {
		return ((f[at] & 0xFF) << 8) | (f[at + 1] & 0xFF);
	}

	private static int u32(byte[] f, int at) {
		return ((f[at] & 0xFF) << 24) | ((f[at + 1] & 0xFF) << 16) | ((f[at + 2] & 0xFF) << 8)
				| (f[at + 3] & 0xFF);
	}

	// ---- the GATT side ----

	/** The service the bracelet offers: the write characteristic and the notify one. */
	public BluetoothGattService newGattService() {
		BluetoothGattService service = new BluetoothGattService(BleClient.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
				BleClient.WRITE_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
				BleClient.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BleClient.CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		return service;
	}

	/**
	 * The phone's side of one connection: hands app (the callback the app gave connectGatt)
	 * every callback, and after each write to the write characteristic the bracelet's reply as
	 * notifications of the notify characteristic of service.
	 */
	public BluetoothGattCallback link(final BluetoothGattService service, final BluetoothGattCallback app) {
		return new BluetoothGattCallback() {
			private boolean notifying;

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				if (BleClient.CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
					notifying = Arrays.equals(descriptor.getValue(),
							BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
				app.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
					int status) {
				app.onCharacteristicWrite(gatt, characteristic, status);
				if (!BleClient.WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
					return;
				}
				byte[] reply = answer(characteristic.getValue());
				if (reply == null || !notifying) {
					return;
				}
				BluetoothGattCharacteristic notify = service
						.getCharacteristic(BleClient.NOTIFY_CHARACTERISTIC_UUID);
				for (int at = 0; at < reply.length; at += 20) {
					byte[] packet = Arrays.copyOfRange(reply, at, Math.min(at + 20, reply.length));
					notify.setValue(packet);
					app.onCharacteristicChanged(gatt, notify, packet);
				}
			}
		};
	}
}
