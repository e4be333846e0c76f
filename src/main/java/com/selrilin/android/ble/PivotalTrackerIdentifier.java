/*
 * Finds a BLE device whose advertised name is in a fixed list, connects to it, reads one
 * characteristic from the device information service, and hands the device address and the value's
 * bytes to the callback. Initialize must succeed first, because scan, connect and
 * readCharacteristic do nothing without the adapter it sets. A scan hit stops scanning and calls
 * connect, which posts connectGatt to the UI thread. The GATT callbacks then discover services,
 * issue the read, report, and disconnect and close unless auto disconnect was turned off. Failed
 * connects, failed discovery, failed reads and non-success disconnects report (null, null).
 */
package com.selrilin.android.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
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
import java.util.UUID;

public class PivotalTrackerIdentifier  {
	/**
	 * Null until Initialize succeeds. Scan, connect, disconnect and both readCharacteristic
	 * methods check it before doing anything.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by connect and cleared when the disconnected callback arrives, so it holds the address
	 * of the attempt in progress.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Replaced on the UI thread by connect and set to null by close. Every GATT operation here
	 * goes through this one handle.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Written only after a successful read and never cleared on failure, so it keeps the last
	 * address that was read.
	 */
	private String mAddress;
	private Activity mContext;
	private IPivotalTrackerIdentifierCallback callbackConnection;
	private BluetoothManager mBluetoothManager;
	/**
	 * Becomes true after the first successful read and is never reset inside this class.
	 */
	private boolean readingStatus;
    /**
     * Initialize sets this back to true, so a false value from SetAutoDisconnect only holds if it
     * is set after Initialize.
     */
    private boolean isAutoDisconnect;
	/**
	 * The raw characteristic bytes from the last successful read; null until then.
	 */
	private byte[] sysId;
	/**
	 * A null value accepts the first device with a matching name; otherwise only this address is
	 * accepted.
	 */
	private String _deviceAddress=null;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	public static final String ACTION_GATT_CONNECTED = "com.selrilin.android.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.selrilin.android.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.selrilin.android.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.selrilin.android.ble.ACTION_DATA_AVAILABLE";
	public static final String ACTION_READ_CHARACTERISTIC_SUCCESS = "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_SUCCESS";
	public static final String ACTION_READ_REMOVE_RSSI = "com.selrilin.android.ble.READ_REMOVE_RSSI";
	public static final String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";
	public static final String ACTION_WRITE_DESCRIPTOR = "com.selrilin.android.ble.WRITE_DESCRIPTOR";
	public static final String ACTION_WRITE_CHARACTERISTIC_SUCCESS = "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_SUCCESS";
	public static final String KEY_HISTORY_HOUR_DATA = "com.selrilin.android.ble.UPADTEDATA";
	public static final String ACTION_WRITE_CHARACTERISTIC_FAIL = "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_FAIL";
	public static final String ACTION_READCHARACTERISTIC_FAIL = "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_FAIL";
	public static final String ACTION_GATT_CONNECTED_FAIL = "com.selrilin.android.ble.ACTION_GATT_CONNECTED_FAIL";
	public static final String ACTION_RETURN_SPECIAL_KEY = "ACTION_RETURN_SPECIAL_KEY";
	public static final String ACTION_DEVICE_FOUND = "com.selrilin.android.ble.ACTION_DEVICE_FOUND";
	

	/**
	 * Names are matched exactly against getName. A device with no advertised name gives null,
	 * which matches none of these entries.
	 */
	List<String> trackerNames = Arrays.asList("LifeTracker1" , "Pivotal Tracker 1", "SelriLinBand");

	private int mConnectionState = STATE_DISCONNECTED;
 
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				
			Bundle b = new Bundle();
			b.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
			
			String temp = "++++ onLeScan device " + device.getAddress() + "_deviceId " + _deviceAddress + "device name: " + device.getName();
			System.out.println(temp);
				
			if (trackerNames.contains(device.getName())) {
   
			   String deviceAddress = device.getAddress();
				// A compareTo result of 0 means the two strings are equal, so the address match is
				// exact and case-sensitive.
				if (_deviceAddress == null || deviceAddress.compareTo(_deviceAddress)==0) {
					System.out.println("device address: " + deviceAddress);
					// Scanning stops before connecting. A result already queued may still connect
					// again; connect then closes the earlier client.
					scan(false);
					// connect returns false only when the adapter or address is missing or no
					// device object is produced, and that failure is reported as (null, null).
					if (!connect(device.getAddress())) {
						callbackConnection.NotifyIdentifierFound(null, null);
					}
				}
			}
			else {
				System.out.println("onLeScan else of if (trackerNames.contains(device.getName())) ");
			}
				
		}
	};
	

	/**
	 * Pass null as deviceAddress to accept any device whose name is in the list.
	 */
	public PivotalTrackerIdentifier(Activity context, IPivotalTrackerIdentifierCallback callback, String deviceAddress) {

		mContext = context;
		callbackConnection = callback;
		readingStatus = false;
		sysId = null;
		_deviceAddress = deviceAddress;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSystemId() {
		return sysId;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public boolean getReadingStatus() {
		return readingStatus;
	}
	
	/**
	 * Non-null from connect until the disconnected callback clears it.
	 */
	public String getDeviceAddress() {
		return mBluetoothDeviceAddress;
	}
	
	public int getConnectionState() {
		return mConnectionState;
	}

	// Gets a reference to the ble adapter
	public boolean Initialize() {

		// Runs on every call, so each Initialize turns auto disconnect back on.
		isAutoDisconnect = true;
		
		// The manager is cached across calls, but the adapter is fetched again each time.
		if (mBluetoothManager == null) {

			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {

				System.out.println("Initialize mBluetoothManager: failed ");
				return false;
				
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {

			System.out.println("Initialize mBluetoothAdapter: failed due to null");
			return false;

		}

		return true;

	}

	/**
	 * Passing false keeps the connection open after the identifier is read, which
	 * readCharacteristic(UUID, UUID) needs.
	 */
	public void SetAutoDisconnect(boolean isAuto) {

		isAutoDisconnect = isAuto;

	}

	
	public void StartScanning() {
		
		scan(true);
		
	}
	
	public void StopScanning() {

		scan(false);

	}
	
	/**
	 * Only requests the disconnect. The disconnected callback that follows sets the state and
	 * closes the client.
	 */
	public void disconnect() {

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		
		mBluetoothGatt.disconnect();

	}

	/**
	 * After this, the handle is null, so disconnect and readCharacteristic return early until a
	 * new connect succeeds.
	 */
	public void close() {

		if (mBluetoothGatt != null) {
			
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

	}

	/**
	 * The same callback object is used to start and to stop, so that stopLeScan matches the scan
	 * that startLeScan began.
	 */
	public void scan(final boolean start) {

		if (mBluetoothAdapter != null) {

			if (start) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}

			else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		} else {

			System.out.println("mBluetoothAdapter: init failed ");

		}

	}

	/**
	 * Returns true as soon as the work is posted, before any connection exists. The real outcome
	 * arrives through mGattCallback.
	 */
	public boolean connect(final String address) {

		if (mBluetoothAdapter == null || address == null) {

			System.out.println("connect: failed 1");
			return false;
			
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			System.out.println("connect: failed 2");
			return false;
		}

		// The Thread is used only as a Runnable. runOnUiThread calls its run method on the UI
		// thread and never starts a separate thread.
		Thread thread = new Thread(new Runnable() {
			@Override
		    public void run() {
				// connectGatt runs on the UI thread. A client left from an earlier connect is closed
				// before its handle is replaced.
				close();
		    	mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		    }
		});
		mContext.runOnUiThread(thread);


		mBluetoothDeviceAddress = address;
		// Set on the calling thread, so it can read CONNECTING before connectGatt has actually run
		// on the UI thread.
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// A connected state with a failing status is torn down here. The disconnected callback
			// that follows then closes the GATT, and reports (null, null) when its status is a
			// failure, as a failed connect is.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mConnectionState = STATE_CONNECTED;
					// Attempts to discover services after successful connection.
					gatt.discoverServices();
				} else {
					mConnectionState = STATE_DISCONNECTED;
					disconnect();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				if(mBluetoothDeviceAddress != null){
					mBluetoothDeviceAddress = null;
				}
				if (status != BluetoothGatt.GATT_SUCCESS) {
					callbackConnection.NotifyIdentifierFound(null, null);
				}
				close();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A non-success discovery status falls through to the same (null, null) report and
			// teardown as a missing service.
			if (status == BluetoothGatt.GATT_SUCCESS) {
	
	UUID UUID_SERVICE_DEVICE_INFORMATION = Global.UUID_SERVICE_DEVICE_INFORMATION;
	UUID UUID_CHARACTERISTIC_SYSTEMID = Global.UUID_CHARACTERISTIC_SYSTEMID;
	// If the service or the characteristic is absent, no read is issued: the result is
	// (null, null) and the connection is closed.
	BluetoothGattService gattService = gatt.getService(UUID_SERVICE_DEVICE_INFORMATION);
	if (gattService != null) {
		   BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID_CHARACTERISTIC_SYSTEMID);
		   if (gattCharacteristic != null) {
		      gatt.readCharacteristic(gattCharacteristic);
		      return;
		}
				
		} 
			}

			// The connection is dropped and the handle closed right away, so no further reads can
			// be made on it.
			callbackConnection.NotifyIdentifierFound(null, null);
			disconnect();
			close();

			System.out.println("onServicesDiscovered: failed " + status);

		}
		
		
		@Override
		 public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		   if (status == BluetoothGatt.GATT_SUCCESS) {

			   readingStatus = true;
			   mAddress = gatt.getDevice().getAddress();
			   // getValue returns the value delivered with this read event. Its length and layout
			   // depend on the device.
			   sysId = characteristic.getValue();
			   
			   callbackConnection.NotifyIdentifierFound(mAddress, sysId);

			   // With auto disconnect off, the connection and handle stay open for more reads.
			   if (isAutoDisconnect) {
			   
				   disconnect();
				   close();
			   }
		   }
		   
		   else {
			   
			   System.out.println("onCharacteristicRead: failed ");
			   callbackConnection.NotifyIdentifierFound(null, null);
			   disconnect();
			   close();
		   }
		}

	};
	
	/**
	 * The parameter shadows the field of the same name. Lookups use only the handle passed in.
	 */
	private BluetoothGattService getBluetoothGattService(BluetoothGatt mBluetoothGatt, UUID UUID_SERVICE) {

		if (mBluetoothGatt == null) {

			System.out.println("getBluetoothGattService: failed 2");
			return null;

		}

		BluetoothGattService mBluetoothGattService = mBluetoothGatt
				.getService(UUID_SERVICE);

		if (mBluetoothGattService == null) {

			System.out.println("getBluetoothGattService: failed 1");
			return null;

		}
		
		return mBluetoothGattService;
		
	}

	/**
	 * Works only while a connection is kept open. A missing service or characteristic reads
	 * nothing.
	 */
	public void readCharacteristic(UUID uuid_service, UUID characteristicUuid) {

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			
			return;
			
		}

		// A missing service gives null, getBluetoothGattCharacteristic then returns null, and the
		// final read prints a message and returns.
		BluetoothGattService mBluetoothGattService = getBluetoothGattService(mBluetoothGatt, uuid_service);

		BluetoothGattCharacteristic mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(mBluetoothGattService,
				characteristicUuid);

		readCharacteristic(mBluetoothGattCharacteristic);

	}

	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(
			BluetoothGattService mBluetoothGattService,
			UUID UUID_CHARACTERISTIC) {

		// Accepts null so that a failed service lookup can be passed straight through without a
		// check at the call site.
		if (mBluetoothGattService == null) {

			System.out.println("getBluetoothGattCharacteristic: failed 2");
			return null;

		}
		

		BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService
				.getCharacteristic(UUID_CHARACTERISTIC);

		if (mBluetoothGattCharacteristic == null) {

			System.out.println("getBluetoothGattCharacteristic: failed 1");
			return null;

		}
		
		return mBluetoothGattCharacteristic;
		
	}

	/**
	 * Only queues the read. The value comes back later through onCharacteristicRead, which reports
	 * it and may disconnect.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic mBluetoothGattCharacteristic) {

		if (mBluetoothAdapter == null || mBluetoothGatt == null || mBluetoothGattCharacteristic == null) {
			System.out.println("----- readCharacteristic: failed");
			return;
		}
		mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);

	}
}
