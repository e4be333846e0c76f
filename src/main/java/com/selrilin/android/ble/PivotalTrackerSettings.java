/*
 * Drives one settings transfer to a BLE band: Initialize gets the adapter, StartScanning starts an
 * LE scan plus a 25-second timeout, and the scan callback connects to the first advertiser whose
 * name is in trackerNames and, when one was given, whose address equals _deviceAddress. Once
 * connected, the GATT callback discovers services, then writes mUnitsArray and then mSettingsArray
 * to the communication characteristic, each write started from the previous one's completion
 * callback. Results go to mCallback: completed after the second successful write, failed when
 * connect returns false, discovery finds no usable characteristic or a write fails, and timed out
 * when no connection succeeds in time. Initialize must run first, since every scan and connect
 * call does nothing or returns false while mBluetoothAdapter is null.
 */
package com.selrilin.android.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.example.wb013demo.helper.Global;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PivotalTrackerSettings {

	/**
	 * Values of mConnectionState: connect sets CONNECTING, and the GATT callback sets CONNECTED or
	 * DISCONNECTED.
	 */
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;

	public final static String ACTION_GATT_CONNECTED = "com.selrilin.android.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.selrilin.android.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_CONNECTED_FAIL = "com.selrilin.android.ble.ACTION_GATT_CONNECTED_FAIL";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.selrilin.android.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.selrilin.android.ble.ACTION_DATA_AVAILABLE";
	public final static String ACTION_RETURN_SPECIAL_KEY = "ACTION_RETURN_SPECIAL_KEY";

	public final static String ACTION_READ_CHARACTERISTIC_SUCCESS = "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_SUCCESS";
	public final static String ACTION_READCHARACTERISTIC_FAIL = "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_FAIL";

	public final static String ACTION_WRITE_CHARACTERISTIC_SUCCESS = "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_SUCCESS";
	public final static String ACTION_WRITE_CHARACTERISTIC_FAIL = "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_FAIL";

	public final static String ACTION_READ_REMOVE_RSSI = "com.selrilin.android.ble.READ_REMOVE_RSSI";

	public final static String ACTION_WRITE_DESCRIPTOR = "com.selrilin.android.ble.WRITE_DESCRIPTOR";

	public final static String ACTION_DEVICE_FOUND = "com.selrilin.android.ble.ACTION_DEVICE_FOUND";
	public final static String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";

	public final static String KEY_HISTORY_HOUR_DATA = "com.selrilin.android.ble.UPADTEDATA";

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;


	private Activity mContext;
	/**
	 * Becomes true only when the second write succeeds.
	 */
	private boolean mfinishedStatus;
	private byte sysId[];
	/**
	 * First payload, written right after service discovery; mSettingsArray is the second, written
	 * once the first write is confirmed.
	 */
	private byte mUnitsArray[];
	private byte mSettingsArray[];
	/**
	 * Together with wroteTimeSettings this tracks the two-step write: both false means the first
	 * write is pending, and each flag turns true only in the completion callback of a successful
	 * write.
	 */
	private boolean wroteImperialSettings;
	private boolean wroteTimeSettings;
	private IPivotalTrackerSettingsCallback mCallback;
	private BluetoothManager mBluetoothManager;
	private String mAddress;
	/**
	 * Optional address filter; null accepts any device whose name is in trackerNames.
	 */
	private String _deviceAddress;
	/**
	 * Names must match exactly, and a device with a null name is never in this list.
	 */
	List<String> trackerNames = Arrays.asList("LifeTracker1", "Pivotal Tracker 1", "SelriLinBand");

	private int mConnectionState = STATE_DISCONNECTED;
	private Timer timerHandelFindBandTimedOut;
	/**
	 * Set true only after a successful GATT connection, so the timeout counts until a connection,
	 * not until an advertisement is seen.
	 */
	private boolean isFound = false;

	/**
	 * Only stores its arguments; the arrays are later handed to setValue as they are, and no
	 * Bluetooth work starts until Initialize is called.
	 */
	public PivotalTrackerSettings(Activity context, byte[] unitsArray, byte[] settingsArray, IPivotalTrackerSettingsCallback callbackParent, String deviceAddress) {
		mContext = context;
		mfinishedStatus = false;
		sysId = null;
		mUnitsArray = unitsArray;
		mSettingsArray = settingsArray;
		wroteImperialSettings = false;
		wroteTimeSettings = false;
		mCallback = callbackParent;
		_deviceAddress = deviceAddress;
	}

	public byte[] getSystemId() {
		return sysId;
	}

	public String getAddress() {
		return mAddress;
	}

	public boolean getFinishedStatus() {
		return mfinishedStatus;
	}

	public String getDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	/**
	 * The manager is cached after the first success, but the adapter is fetched again on each
	 * call; returns false if either is unavailable.
	 */
	public boolean Initialize() {
		// Get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}

		return true;
	}

	/**
	 * Resets isFound, cancels any earlier timer and schedules a one-shot task 25000 ms later on
	 * the Timer's own thread. If no connection succeeded by then, it reports ScanTimedOut, stops
	 * the scan and disconnects any GATT.
	 */
	private void StartTimerToHandelFindBandTimedOut() {
		isFound = false;
		if (timerHandelFindBandTimedOut != null) {
			try {
				timerHandelFindBandTimedOut.cancel();
				timerHandelFindBandTimedOut = null;
			} catch (Exception ex) {
			}
		}

		timerHandelFindBandTimedOut = new Timer();
		timerHandelFindBandTimedOut.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isFound) {
					mCallback.ScanTimedOut();
					scan(false);
					disconnect();
				}
				// Cancelling the Timer from inside its task ends its thread once this run returns.
				if (timerHandelFindBandTimedOut != null) {
					try {
						timerHandelFindBandTimedOut.cancel();
						timerHandelFindBandTimedOut = null;
					} catch (Exception ex) {
					}
				}
			}
		}, 25000);
	}

	public void StartScanning() {
		scan(true);
		StartTimerToHandelFindBandTimedOut();
	}

	public void StopScanning() {
		scan(false);
	}

	// disconnect current connection
	public void disconnect() {
		// Disconnects and closes but leaves mBluetoothGatt set; only close() clears the field, and
		// exceptions from either call are swallowed.
		if (mBluetoothGatt == null)
			return;
		try {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		} catch (Exception ex) {
		}
	}

	// close connection
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void scan(boolean isScan) {
		if (mBluetoothAdapter != null) {
			if (isScan) {
				// The same callback instance must be given to stopLeScan, or the scan it started
				// is not stopped.
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	// connect to device
	public boolean connect(final String address) {
		BluetoothDevice device;
		// getRemoteDevice throws IllegalArgumentException for a malformed address, so only the
		// null address is turned into false here.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}

		device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}

		// clear info before connect
		disconnect();

		final BluetoothDevice finalDevice = device;
		// The Thread is never started. runOnUiThread only calls its run(), so connectGatt runs on
		// the UI thread. mBluetoothGatt may still be null when this method returns, so a client
		// from a connect posted before this one is closed there, before its handle is replaced.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				close();
				mBluetoothGatt = finalDevice.connectGatt(mContext, false, mGattCallback);
			}
		});
		mContext.runOnUiThread(t);

		// Set before connectGatt has run, so true means the connection was requested, not made.
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	// get UUID service
	private BluetoothGattService getBluetoothGattService(BluetoothGatt mBluetoothGatt, UUID UUID_SERVICE) {
		// Returns null when there is no GATT handle or the service is not offered.
		BluetoothGattService mBluetoothGattService = null;
		if (mBluetoothGatt != null) {
			mBluetoothGattService = mBluetoothGatt.getService(UUID_SERVICE);
			if (mBluetoothGattService != null)
				return mBluetoothGattService;
			else
				return null;
		}
		return null;
	}

	// read charactersistics
	public void readCharacteristic(UUID uuid_service, UUID characteristicUuid) {
		BluetoothGattCharacteristic mBluetoothGattCharacteristic;
		BluetoothGattService mBluetoothGattService;
		// The read is skipped silently when not initialised or not connected.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGattService = getBluetoothGattService(mBluetoothGatt, uuid_service);

		mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(mBluetoothGattService, characteristicUuid);

		// A missing service or characteristic yields null here, which the overload below ignores.
		readCharacteristic(mBluetoothGattCharacteristic);

	}

	// get Characteristic
	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(BluetoothGattService mBluetoothGattService, UUID UUID_CHARACTERISTIC) {
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
		if (mBluetoothGattService != null) {
			mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(UUID_CHARACTERISTIC);
			if (mBluetoothGattCharacteristic != null)
				return mBluetoothGattCharacteristic;
			else
				return null;
		}
		return null;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
			return;
		}

		mBluetoothGatt.readCharacteristic(characteristic);

	}

	// dò vào queue scan để dò băng
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

			Bundle extras = new Bundle();
			extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
			System.out.println("++++ onLeScan device " + device.getAddress() + "_" + "deviceId " + _deviceAddress + "device name: " + device.getName());
			// Only advertisers with a listed name are considered; others leave the scan running.
			if (trackerNames.contains(device.getName())){
				String deviceAddress = device.getAddress();
				if (_deviceAddress != null)
				{
					// With a filter set, a device with another address is ignored and scanning
					// continues until the right one appears or the timer fires.
					if (deviceAddress.compareTo(_deviceAddress) != 0)
					{
						return;
					}
				}
				// stop scanning
				scan(false);
				// Scanning stops before connecting, so later advertisements cannot start a second
				// connection.
				boolean bConnect = connect(device.getAddress());
				if (!bConnect)
				{
					mCallback.NotifySettingsFailed();
				}
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Setting isFound keeps the pending timer from reporting a timeout; discovery
				// results arrive in onServicesDiscovered.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mConnectionState = STATE_CONNECTED;
					isFound = true;
					// Attempts to discover services after successful connection.
					gatt.discoverServices();
				} else
				{
					// No failure is reported here; if no earlier connection set isFound, the
					// running timer later reports ScanTimedOut.
					mConnectionState = STATE_DISCONNECTED;
					disconnect();

				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// close() also clears mBluetoothGatt, so later reads and connects see no handle.
				mConnectionState = STATE_DISCONNECTED;
				mBluetoothDeviceAddress = null;
				close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService mBluetoothGattService = gatt.getService(Global.UUID_SERVICE);
				if (mBluetoothGattService != null) {
					BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(Global.UUID_CHARACTERISTIC_COMMUNICATION);
					if (mBluetoothGattCharacteristic != null) {
						// After the first write has been confirmed, a repeated discovery writes
						// nothing and returns, so the sequence does not restart.
						if (!wroteImperialSettings)
						{
							mBluetoothGattCharacteristic.setValue(mUnitsArray);
							gatt.writeCharacteristic(mBluetoothGattCharacteristic);
						}
						return;
					}

				}
			}
			// A failed discovery, or one without the service or the characteristic, reports failure
			// and releases the GATT. The timeout timer is left running.
			mCallback.NotifySettingsFailed();
			disconnect();
			close();
		}

		@Override
		public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {

			UUID uuid = characteristic.getUuid();
			// Completions for other characteristics are ignored.
			if (uuid.equals(Global.UUID_CHARACTERISTIC_COMMUNICATION)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {

					// Trace: the units write succeeds with both flags false, so
					// wroteImperialSettings turns true and the settings array is written; that
					// write succeeds with only the first flag true, so the transfer finishes.
					// Later successes, with both flags true, do nothing.
					if (wroteImperialSettings == false && wroteTimeSettings == false) {
						wroteImperialSettings = true;
						characteristic.setValue(mSettingsArray);
						gatt.writeCharacteristic(characteristic);
					} else if (wroteImperialSettings == true && wroteTimeSettings == false) {
						wroteTimeSettings = true;
						mfinishedStatus = true;
						mCallback.NotifySettingsCompleted();
						disconnect();
						close();
						try{
							// Cancelling the timer keeps it from running its task after the
							// transfer has already been reported complete.
							if (timerHandelFindBandTimedOut != null) {
								timerHandelFindBandTimedOut.cancel();
								timerHandelFindBandTimedOut = null;
							}
						}
						catch(Exception ex){}
					}
				} else {
					// Only close() runs here, and the timer is not cancelled, so a timeout can
					// still be reported later if isFound is false.
					mCallback.NotifySettingsFailed();
					close();
				}
			}
		}
	};

}
