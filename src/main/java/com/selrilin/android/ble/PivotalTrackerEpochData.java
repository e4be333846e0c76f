package com.selrilin.android.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.example.wb013demo.helper.Global;
import com.example.wb013demo.helper.ParserHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Reads all data from tracker. The callback from the service returns array of
 * byte arrays, each of 20 bytes of data.
 * 
 */
public class PivotalTrackerEpochData {

	public static final String ACTION_DEVICE_FOUND = "com.selrilin.android.ble.ACTION_DEVICE_FOUND";

	public static final String ACTION_READ_CHARACTERISTIC_SUCCESS = "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_SUCCESS";
	public static final String ACTION_READCHARACTERISTIC_FAIL = "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_FAIL";
	public static final String ACTION_WRITE_CHARACTERISTIC_SUCCESS = "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_SUCCESS";
	public static final String ACTION_WRITE_CHARACTERISTIC_FAIL = "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_FAIL";
	public static final String ACTION_GATT_CONNECTED = "com.selrilin.android.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.selrilin.android.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_CONNECTED_FAIL = "com.selrilin.android.ble.ACTION_GATT_CONNECTED_FAIL";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.selrilin.android.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.selrilin.android.ble.ACTION_DATA_AVAILABLE";
	public static final String ACTION_READ_REMOVE_RSSI = "com.selrilin.android.ble.READ_REMOVE_RSSI";
	public static final String ACTION_WRITE_DESCRIPTOR = "com.selrilin.android.ble.WRITE_DESCRIPTOR";
	public final static String ACTION_RETURN_SPECIAL_KEY = "ACTION_RETURN_SPECIAL_KEY";

	public final static String KEY_HISTORY_HOUR_DATA = "com.selrilin.android.ble.UPADTEDATA";
	public final static String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothManager mBluetoothManager;
	private int mConnectionState = STATE_DISCONNECTED;
	private Activity mContext;

	// For reading epoch data
	private IPivotalTrackerEpochDataCallback callbackConnection;
	/**
	 * Total epochs to request. Must be at least 1, since the first notification is always stored
	 * at row 0.
	 */
	private int numberOfEpochs;
	/**
	 * Index of the next epoch to store and request. Only the constructor and a completed read set
	 * it to zero, so a reused instance continues from where an unfinished read stopped.
	 */
	private int epochCounter;
	private byte[][] epochDataMatrix;
	private boolean readingStatus;
	private String trackerAddress;
	private byte[] sysId;

	public byte[] getSystemId() {
		return sysId;
	}

	public String getAddress() {
		return mAddress;
	}

	private String mAddress;

	// Constructor
	/**
	 * 
	 * @param context
	 * @param callback
	 * @param numEpochs
	 * @param address
	 */
	public PivotalTrackerEpochData(Activity context,
			IPivotalTrackerEpochDataCallback callback, int numEpochs,
			String address) {
		mContext = context;
		callbackConnection = callback;
		numberOfEpochs = numEpochs;
		epochCounter = 0;
		// Rows start as 20 zero bytes, but each received row is replaced by the notification's own
		// array. Rows never received stay zeroed, and received rows take the notification's
		// length.
		epochDataMatrix = new byte[numEpochs][20];
		trackerAddress = address;
	}

	public boolean getReadingStatus() {
		return readingStatus;
	}

	public String getDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	/**
	 * Set once all epochs are stored and cleared by Initialize. While it is set, disconnect
	 * callbacks report no failure.
	 */
	boolean isDoneReadData;

	// Connects to the first known tracker found while scanning.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			Bundle extras = new Bundle();
			extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
			System.out.println("++++ onLeScanfound device "
					+ device.getAddress());

			String deviceAddRess = device.getAddress();
			// getName() can be null, which never matches a listed name. A null trackerAddress
			// accepts any listed tracker; otherwise the address must match exactly, case included.
			if (trackerNames.contains(device.getName())) {
				// If looking for a specific device, check the address is equal
				// to that specific device
				if (trackerAddress == null
						|| deviceAddRess.compareTo(trackerAddress) == 0) {

					// we found a PT so stop scanning...
					scan(false);

					// Scanning stops first so later advertisements from the same tracker do not
					// start further connects.
					if (!connect(device.getAddress())) {
						callbackConnection
								.NotifyReadingEpochDataFail(2);
					}
				}
			}
		}
	};

	// Implements callback methods for GATT events that the app cares about. For
	// example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mConnectionState = STATE_CONNECTED;
					// Marks the tracker as found so the 25-second timer will not report
					// ScanTimedOut.
					isFound = true;
					callbackConnection
							.SwitchLoaders();
					// we have a connection to the device so carry on
					gatt.discoverServices();
				} else {
					// the connection failed
					// set our flag to disconnected
					mConnectionState = STATE_DISCONNECTED;
					// Failure codes: 0 is a connect or discovery error, 1 a drop before
					// completion, 2 no adapter or a failed connect, 3 an unknown device, and 8 a
					// missing characteristic on write.
					if (!isDoneReadData)
						callbackConnection
								.NotifyReadingEpochDataFail(0);
					disconnect();
					close();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// we are disconnected from the device
				// set our flag to disconnected
				mConnectionState = STATE_DISCONNECTED;
				mBluetoothDeviceAddress = null;
				// Code 1 means the link dropped before all epochs arrived.
				if (!isDoneReadData)
					callbackConnection
							.NotifyReadingEpochDataFail(1);
				close();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onServicesDiscovered(android
		 * .bluetooth.BluetoothGatt, int)
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// if we have started the service successfully
			if ((status == BluetoothGatt.GATT_SUCCESS)) {
				// lets get a copy of the data service whose services are
				// required to interact with GATT services
				BluetoothGattService dataService = gatt
						.getService(Global.UUID_SERVICE);
				// make sure we have started a data service
				if (dataService != null) {
					// lets set the GATT service to read and write a
					// characteristic on the PIC to talk to the app
					BluetoothGattCharacteristic dataCharacteristic = dataService
							.getCharacteristic(Global.UUID_CHARACTERISTIC_COMMUNICATION);
					// make sure we have set up a characteristic
					if (dataCharacteristic != null) {
						// set the GATT characteristic to Notify to receive
						// received data from the PIC
						setNotifyTrue();
						return;
					}
				}
			}
			// A failed discovery, or one without the data service or its characteristic.
			callbackConnection
					.NotifyReadingEpochDataFail(0);// Connect to GATT Error.
			disconnect();
			close();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onCharacteristicWrite(android
		 * .bluetooth.BluetoothGatt,
		 * android.bluetooth.BluetoothGattCharacteristic, int)
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// get the characteristic uuid
			UUID uuid = characteristic.getUuid();
			// check if its the write write status and success
			if (uuid
					.equals(Global.UUID_CHARACTERISTIC_COMMUNICATION)
					&& status == BluetoothGatt.GATT_SUCCESS) {

			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onCharacteristicChanged(android
		 * .bluetooth.BluetoothGatt,
		 * android.bluetooth.BluetoothGattCharacteristic)
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Each notification answers one request. With numberOfEpochs = 3, epoch 0 is requested
			// from onDescriptorWrite and epochs 1 and 2 from here, and the third notification
			// completes the read. This relies on exactly one notification per request.
			byte[] epochData = characteristic.getValue();

			epochDataMatrix[epochCounter] = epochData;
			epochCounter++;
			try {
				if (epochCounter < numberOfEpochs) {
					writeCharacteristic(Global.UUID_SERVICE,
							Global.UUID_CHARACTERISTIC_COMMUNICATION,
							ParserHelper.requestBLE20MinData(epochCounter));
				} else {
					// Set before disconnect so the resulting disconnect callback is not reported
					// as a failure.
					isDoneReadData = true;
					epochCounter = 0;
					disconnect();
					callbackConnection
							.NotifyReadingEpochDataCompleted(epochDataMatrix);
				}
			} catch (Exception e) {
				// On an exception the rows received so far are still delivered as completed, and
				// the rest keep their zeroed bytes. isDoneReadData stays false here, so a
				// following disconnect callback can still report code 1.
				disconnect();
				callbackConnection
						.NotifyReadingEpochDataCompleted(epochDataMatrix);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onDescriptorWrite(android
		 * .bluetooth.BluetoothGatt,
		 * android.bluetooth.BluetoothGattDescriptor, int)
		 */
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// notifications enabled, request the first epoch
			if (status == BluetoothGatt.GATT_SUCCESS && mBluetoothGatt != null) {

				// Sent only after the notification descriptor write succeeds, so the first answer
				// cannot arrive before notifications are on.
				writeCharacteristic(Global.UUID_SERVICE,
						Global.UUID_CHARACTERISTIC_COMMUNICATION,
						ParserHelper.requestBLE20MinData(epochCounter));

			}
		}

	};
	private boolean isFound = false;

	private Timer timerHandelFindBandTimedOut;

	/**
	 * Restarts the 25000 ms (25 s) scan timeout and cancels any earlier timer. If no connection
	 * succeeded by then, it reports ScanTimedOut, stops scanning and drops any link.
	 */
	private void StartTimerToHandelFindBandTimedOut() {
		isFound = false;
		if (timerHandelFindBandTimedOut != null) {
			try {
				timerHandelFindBandTimedOut.cancel();
				timerHandelFindBandTimedOut = null;
			} catch (Exception e) {
			}
		}
		timerHandelFindBandTimedOut = new Timer();
		timerHandelFindBandTimedOut.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isFound) {
					callbackConnection
							.ScanTimedOut();

					scan(false);
					// disconnect the band if connected
					disconnect();

				}

				// The timer is dropped after firing either way, so the next StartScanning creates
				// a fresh one.
				if (timerHandelFindBandTimedOut != null) {
					try {
						timerHandelFindBandTimedOut.cancel();
						timerHandelFindBandTimedOut = null;
					} catch (Exception e) {
					}
				}
			}
		}, 25000);
	}

	/**
	 * Must run before connect, which uses mBluetoothManager without a null check. Returns false
	 * when the Bluetooth service or adapter is missing. Resets isDoneReadData but not
	 * epochCounter.
	 */
	public boolean Initialize() {

		isDoneReadData = false;

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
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

	public void StartScanning() {
		scan(true);
		// The timer start clears isFound, so each scan gets its own timeout.
		StartTimerToHandelFindBandTimedOut();
	}

	public void StopScanning() {
		scan(false);
	}

	// *************************** Write characteristic
	// ***************************

	/**
	 * write characteristic
	 * 
	 * @param uuid_service
	 * @param uuid_character
	 * @param value
	 */
	public void writeCharacteristic(final UUID uuid_service,
			final UUID uuid_character, final byte[] value) {

		BluetoothGattService mBluetoothGattService = getBluetoothGattService(
				mBluetoothGatt, uuid_service);
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(
				mBluetoothGattService, uuid_character);

		// Check mBluetoothGatt is available
		if (mBluetoothGatt == null || mBluetoothGattCharacteristic == null) {

			callbackConnection
					.NotifyReadingEpochDataFail(8);
			disconnect();

			return;
		}

		mBluetoothGattCharacteristic.setValue(value);
		// Write without response. The next step is driven by the answering notification, not by
		// onCharacteristicWrite.
		mBluetoothGattCharacteristic
				.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

		mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);

	}

	private BluetoothGattService getBluetoothGattService(
			BluetoothGatt mBluetoothGatt, UUID UUID_SERVICE) {

		if (mBluetoothGatt != null) {
			BluetoothGattService mBluetoothGattService = mBluetoothGatt
					.getService(UUID_SERVICE);
			if (mBluetoothGattService != null)
				return mBluetoothGattService;
		}

		return null;
	}

	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(
			BluetoothGattService mBluetoothGattService, UUID UUID_CHARACTERISTIC) {

		if (mBluetoothGattService != null) {
			BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService
					.getCharacteristic(UUID_CHARACTERISTIC);
			if (mBluetoothGattCharacteristic != null)
				return mBluetoothGattCharacteristic;
		}

		return null;
	}

	// *************************** Read characteristic
	// ***************************

	public void readCharacteristic(UUID uuid_service, UUID characteristicUuid) {

		// Returns silently here, while the other overload reports code 2. A missing service or
		// characteristic reads nothing.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}

		BluetoothGattService mBluetoothGattService = getBluetoothGattService(
				mBluetoothGatt, uuid_service);
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(
				mBluetoothGattService, characteristicUuid);

		if (mBluetoothGattCharacteristic != null) {
			readCharacteristic(mBluetoothGattCharacteristic);
		}
	}

	public void readCharacteristic(
			BluetoothGattCharacteristic characteristic) {

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			callbackConnection
					.NotifyReadingEpochDataFail(2);
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	// *************************** Set Notify Characteristic and Write
	// descriptor *****************************

	public void setCharactoristicNotifyAndWriteDescriptor(UUID uuid_service,
			UUID uuid_characteristic, UUID uuid_descriptor) {

		BluetoothGattService mBluetoothGattService = getBluetoothGattService(
				mBluetoothGatt, uuid_service);
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(
				mBluetoothGattService, uuid_characteristic);

		// Check mBluetoothGatt is available
		if (mBluetoothGatt == null || mBluetoothGattCharacteristic == null) {
			return;
		}

		// Local notification is enabled even without the descriptor. If the descriptor is missing,
		// no descriptor write happens, so onDescriptorWrite never requests the first epoch.
		mBluetoothGatt.setCharacteristicNotification(
				mBluetoothGattCharacteristic, true);

		BluetoothGattDescriptor bluetoothGattDescriptor = mBluetoothGattCharacteristic
				.getDescriptor(uuid_descriptor);
		if (bluetoothGattDescriptor != null) {

			bluetoothGattDescriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);

		}
	}

	// ************************** Scan **************************

	public void scan(final boolean enable) {
		if (mBluetoothAdapter != null) {
			if (enable) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				// Stopping needs the same callback instance that started the scan.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	public boolean connect(final String address) {
		if (mBluetoothAdapter == null) {

			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {

				callbackConnection
						.NotifyReadingEpochDataFail(2);
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			callbackConnection
					.NotifyReadingEpochDataFail(3);
			return false;
		}

		// Drops any earlier connection before making the new one.
		disconnect();
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.

		Thread myThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The Thread is used only as a Runnable, so connectGatt runs on the UI thread.
				// When connect is called off that thread, mBluetoothGatt is set only after this
				// method returns, so a client from a connect posted before this one is closed
				// here, before its handle is replaced.
				close();
				mBluetoothGatt = device.connectGatt(mContext, false,
						mGattCallback);
			}

		});
		mContext.runOnUiThread(myThread);

		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	public void setNotifyTrue() {
		setCharactoristicNotifyAndWriteDescriptor(Global.UUID_SERVICE,
				Global.UUID_CHARACTERISTIC_COMMUNICATION,
				Global.UUID_DESCRIPTOR_CONFIGURATION);

	}

	public void disconnect() {
		// Closes as well as disconnecting but keeps the reference. Only close() clears
		// mBluetoothGatt, so later null checks still see the closed connection.
		if (mBluetoothGatt != null) {
			try {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			} catch (Exception e) {
			}
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Compared exactly against advertised device names.
	 */
	List<String> trackerNames = Arrays.asList("LifeTracker1",
			"Pivotal Tracker 1", "SelriLinBand");

}
