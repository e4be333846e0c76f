/*
 * Finds a nearby band over BLE and reads its system ID. Scan results whose name is in trackerNames
 * are deduplicated by address: the first is connected at once and later ones queue in
 * listCBPeripherals. ContinueFindingBand works through that queue whenever a connect, a read or
 * the 7-second per-device timer fails. A connected device has its services discovered and the
 * system ID characteristic read; success reports address and bytes through NotifyIdentifierFound
 * and arms a one-shot reconnect check. A 25-second search timer reports null, null if nothing was
 * read, and Initialize must succeed before scan or connect do anything.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PivotalTrackerIdentifierNew  {
	public final static String ACTION_RETURN_SPECIAL_KEY = "ACTION_RETURN_SPECIAL_KEY";
	public final static String ACTION_GATT_CONNECTED = "com.selrilin.android.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.selrilin.android.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.selrilin.android.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.selrilin.android.ble.ACTION_DATA_AVAILABLE";
	public final static String KEY_HISTORY_HOUR_DATA = "com.selrilin.android.ble.UPADTEDATA";
	public final static String ACTION_WRITE_CHARACTERISTIC_FAIL 	= "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_FAIL";
	public final static String ACTION_DEVICE_FOUND 	= "com.selrilin.android.ble.ACTION_DEVICE_FOUND";
	public final static String ACTION_WRITE_CHARACTERISTIC_SUCCESS 	= "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_SUCCESS";
	
	public final static String ACTION_GATT_CONNECTED_FAIL 			= "com.selrilin.android.ble.ACTION_GATT_CONNECTED_FAIL";
	public final static String ACTION_READCHARACTERISTIC_FAIL 		= "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_FAIL";
	public final static String ACTION_READ_CHARACTERISTIC_SUCCESS 	= "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_SUCCESS";
	public final static String ACTION_READ_REMOVE_RSSI 				= "com.selrilin.android.ble.READ_REMOVE_RSSI";
	public final static String ACTION_WRITE_DESCRIPTOR				="com.selrilin.android.ble.WRITE_DESCRIPTOR";
	
	public final static String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";
	
	/**
	 * Same values as BluetoothProfile, so mConnectionState and getConnectionState compare directly
	 * with either set of constants.
	 */
	public final static int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
	public final static int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
	public final static int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
	
	private Activity mContext;
	private IPivotalTrackerIdentifierCallback callbackConnection;
	private String _deviceAddress;
	/**
	 * Addresses of matching devices waiting for their turn; ContinueFindingBand takes them from
	 * the end.
	 */
	List<String> listCBPeripherals;
	/**
	 * Every matching address seen in this search, so a device that advertises repeatedly is queued
	 * or connected only once.
	 */
	List<String> listDeviceAddress;
	
	/**
	 * Raw system ID bytes from the last successful read, null until then.
	 */
	private byte[] sysId;
	private String mAddress;
	
	private boolean readingStatus;
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address currently being tried; null means onLeScan may connect the next match directly
	 * instead of queueing it.
	 */
	private String _connectingDevice ;
	private BluetoothGatt mBluetoothGatt;
	private boolean isAutoDisconnect;
	
	/**
	 * Advertised names accepted as a band; a device with no name never matches, since the list
	 * holds no null.
	 */
	List<String> trackerNames = Arrays.asList("LifeTracker1","Pivotal Tracker 1","SelriLinBand");
	
	private Timer timerForMakingConnection;
	/**
	 * True while the 7-second per-device timer is armed; a successful system ID read clears it so
	 * the timer does not move on.
	 */
	private boolean isConnectBandTimedOut=false;
	private Timer timerHandelConnectBandTimedOut;
	private Timer timerHandelFindBandTimedOut;
	/**
	 * Set by CancelFindingBand or by the search timeout; while set, ContinueFindingBand and
	 * successful reads do nothing.
	 */
	private boolean isCanceled=false;
	/**
	 * Lets the reconnect timer act; ContinueFindingBand and CancelFindingBand clear it.
	 */
	private boolean isNeedToKeepConnection=false;
	/**
	 * Set by a successful read so the 25-second timer does not report a failure.
	 */
	private boolean isFound=false;
	private String _deviceCode=null;
	private int mConnectionState = STATE_DISCONNECTED;
	
	
	public byte[] getSystemId(){
		return sysId;
	}
	
	public String getAddress(){
		return mAddress;
	}

	
	public boolean getReadingStatus(){
		return readingStatus;
	}
	
	public String getDeviceAddress() {
		return _deviceAddress;
	}
	
	public int getConnectionState() {
		return mConnectionState;
	}
	
	/**
	 * Only stores its arguments; Initialize must be called afterwards to obtain the adapter.
	 */
	public PivotalTrackerIdentifierNew(Activity context, IPivotalTrackerIdentifierCallback callback,String deviceAddress, String deviceCode)
	{
		this.mContext = context;
		this.callbackConnection =  callback ;
		this.readingStatus = false;
		this.sysId =  null;
		this._deviceAddress = deviceAddress;
		
		listCBPeripherals = new ArrayList<String>();
		listDeviceAddress = new ArrayList<String>();
		
		this._deviceCode = deviceCode;
	}
	/**
	 * Starts or restarts the 25-second search timeout. Any earlier timer is cancelled and isFound
	 * reset, so the window counts from the latest call; since ContinueFindingBand calls this for
	 * each new candidate, the search ends 25 seconds after the last attempt began without a
	 * successful read.
	 */
	private void StartTimerToHandelFindBandTimedOut()
	{
		System.out.println("......StartTimerToHandelFindBandTimedOut.................");
		this.isFound=false;
		if (this.timerHandelFindBandTimedOut!=null)
		{
			try {
				this.timerHandelFindBandTimedOut.cancel();
				this.timerHandelFindBandTimedOut=null;
			} catch (Exception e) {
			}
		}
		this.timerHandelFindBandTimedOut = new Timer();
		this.timerHandelFindBandTimedOut.schedule(new TimerTask() {
			@Override
			public void run() {
				System.out.println("...... timed out.................");
				// Fires only if no read succeeded and nothing cancelled the search; setting
				// isCanceled first stops ContinueFindingBand and later reads from acting, and the
				// caller gets null, null as the not-found result.
				if ((!isFound) && (!isCanceled))
				{
					isCanceled = true;
					callbackConnection.NotifyIdentifierFound(null, null);
					
					scan(false);
			    	disconnect();
				}
				if (timerHandelFindBandTimedOut !=null)
				{
					try {
						timerHandelFindBandTimedOut.cancel();
						timerHandelFindBandTimedOut=null;
					} catch (Exception e) {
					}
				}
				System.out.println("......end  timed out.................");
			}
		}, 25000);
	}
	
	/**
	 * Arms the 7-second limit for the current candidate. The flag is set true here and cleared
	 * only by a successful read, so when the timer fires it tells whether the candidate still has
	 * not answered; for example, a device that connects but lacks the system ID characteristic
	 * leaves it true and is abandoned after 7 seconds.
	 */
	private void StartTimerToHandelTimedOut()
	{
		this.isConnectBandTimedOut=true;
		if (this.timerHandelConnectBandTimedOut!=null)
		{
			try {
				this.timerHandelConnectBandTimedOut.cancel();
				this.timerHandelConnectBandTimedOut=null;
			} catch (Exception e) {
			}
		}
		
		this.timerHandelConnectBandTimedOut = new Timer();
		this.timerHandelConnectBandTimedOut.schedule(new TimerTask() {
			@Override
			public void run() {
				// This timer is done once it fires. It is dropped first, so the timer that
				// ContinueFindingBand starts for the next candidate stays.
				if (timerHandelConnectBandTimedOut!=null)
				{
					try {
						timerHandelConnectBandTimedOut.cancel();
						timerHandelConnectBandTimedOut=null;
					} catch (Exception e) {
					}
				}
				if (isConnectBandTimedOut)
				{
					ContinueFindingBand();
					System.out.println(".................... ConnectBandTimedOutEvent");
				}
			}
		}, 7000);
	}
	/**
	 * After a successful read, checks the link once, 2 seconds later: schedule with a single delay
	 * runs the task one time, and it reconnects to _connectingDevice only if the state is
	 * disconnected at that moment.
	 */
	private void StartTimerToKeepConnection()
	{
		if (timerForMakingConnection!=null)
		{
			try {
				timerForMakingConnection.cancel();
				timerForMakingConnection=null;
			} catch (Exception e) {
			}
		}
		isNeedToKeepConnection=true;
		timerForMakingConnection = new Timer();
		timerForMakingConnection.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isNeedToKeepConnection)
				{
					if (mConnectionState==STATE_DISCONNECTED)
					{
						System.out.println("...........................re connect");
						connect(_connectingDevice);
					}
				}
			}
		}, 2000);
	}
	// Synchronized with the scan callback: the timer thread calls this too, and both change the
	// queue and the candidate.
	public synchronized void ContinueFindingBand()
	{
		// Once cancelled, no further candidate is tried.
		if (!isCanceled)
		{
			isNeedToKeepConnection=false;
			// Drops the link to the previous candidate before trying the next.
			if (_connectingDevice!=null)
			{
				disconnect();
			}
			
			if (listCBPeripherals.size()>0)
			{
				// Takes the newest queued address: with the queue holding B then C, C is tried
				// first, then B.
				_connectingDevice = listCBPeripherals.get(listCBPeripherals.size()-1);
				listCBPeripherals.remove(listCBPeripherals.size()-1);
				
				System.out.println("...........................");
				System.out.println("..........................."+_connectingDevice+"    "+listCBPeripherals.size());
				System.out.println("...........................");
				
				// Both timers restart, giving this candidate 7 seconds and the whole search a
				// fresh 25 seconds.
				StartTimerToHandelTimedOut();
				StartTimerToHandelFindBandTimedOut();
				connect(_connectingDevice);
			}else {
				// Queue empty: clearing the candidate lets the next scan match connect directly,
				// and the restarted search timer gives it 25 seconds to appear.
				_connectingDevice = null;
				StartTimerToHandelFindBandTimedOut();
			}	
			
		}
	}
	
    /**
     * Stops the scan, drops the link and cancels all three timers; isCanceled makes a read result
     * or timeout task that still arrives skip its work.
     */
    public void CancelFindingBand ()
    {
    	System.out.println("...........CancelFindingBand................");
    	isCanceled=true;
    	isNeedToKeepConnection = false;
    	scan(false);
    	disconnect();
    	if (this.timerForMakingConnection!=null)
		{
			try {
				this.timerForMakingConnection.cancel();
				this.timerForMakingConnection = null;
			} catch (Exception e) {
			}
		}
    	
    	if (this.timerHandelConnectBandTimedOut!=null)
    	{
			try {
				this.timerHandelConnectBandTimedOut.cancel();
				this.timerHandelConnectBandTimedOut=null;
			} catch (Exception e) {
			}
    	}
    	
    	
    	if (this.timerHandelFindBandTimedOut!=null)
    	{
			try {
				this.timerHandelFindBandTimedOut.cancel();
				this.timerHandelFindBandTimedOut=null;
			} catch (Exception e) {
			}
    	}
    	isCanceled=true;
    }
    
    
    /**
     * Resolves the adapter from the system Bluetooth service and returns false if the manager or
     * the adapter is unavailable; until it succeeds, scan and connect only log.
     */
    public boolean Initialize() {
 	   this.isAutoDisconnect=true;
 		// Get a reference to the BluetoothAdapter through the BluetoothManager.
         if (mBluetoothManager == null) {
         	mBluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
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
    
    public void SetAutoDisconnect(boolean isAutoDisconnect)
    {
    	this.isAutoDisconnect=isAutoDisconnect;
    }
    
    
    
    /**
     * Starts the LE scan and the 25-second search window; matches arrive in mLeScanCallback.
     */
    public void StartScanning ()
    {
    	this.scan(true);
    	StartTimerToHandelFindBandTimedOut();
    }
    
    public void StopScanning ()
    {
    	this.scan(false);
    }
    

    /**
     * Works with no open client as well; the state ends as disconnected in every case.
     */
    public void disconnect() {
    	if (mBluetoothGatt!=null)
    	{
    		try {
        		mBluetoothGatt.disconnect();
    			mBluetoothGatt.close();
        	} catch (Exception e) {
    		
    		}	
    		// A closed client reports no disconnect, so the handle and the state are cleared here.
    		mBluetoothGatt = null;
		}
    	mConnectionState = STATE_DISCONNECTED;
    }

    /**
     * Unlike disconnect, only releases the client and leaves mConnectionState unchanged.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    // Starts or stops the LE scan
    public void scan(final boolean enable) {
    	// Both directions pass the same callback object, which is how stopLeScan identifies the
    	// scan to end.
    	if (mBluetoothAdapter != null ) 
	    {
	    	if (enable)
	    	{
	    		mBluetoothAdapter.startLeScan(mLeScanCallback);
	    	}else{
	    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	    	}
	    }else {
	    	System.out.println("mBluetoothAdapter: init failed ");
		}	
    }
    
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			Bundle mBundle = new Bundle();  
	        mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
	        System.out.println("scan ---  1234 ");

			// Filters by advertised name, then under the instance lock deduplicates by address and
			// either connects or queues.
			if (trackerNames.contains(device.getName()))
			{
				String deviceAddress = device.getAddress();
				
				synchronized (PivotalTrackerIdentifierNew.this) {
					// Repeated advertisements of the same address are ignored for the rest of this
					// search.
					if (!listDeviceAddress.contains(deviceAddress))
					{
						listDeviceAddress.add(deviceAddress);
						System.out.println(".............. found device: "+deviceAddress);
						// No candidate in progress: try this one now; otherwise queue it for
						// ContinueFindingBand.
						if (_connectingDevice == null )
						{
							_connectingDevice = deviceAddress;
							boolean isSuccess = connect(device.getAddress());
							// connect returns false only when the adapter or remote device is
							// unavailable; the next queued address is then tried at once.
							if (!isSuccess){
								ContinueFindingBand();
							}else
							{
								System.out.println("******************  found device: "+deviceAddress);
								// Only the per-device timer starts here; the search timer has been
								// running since StartScanning or the last ContinueFindingBand.
								StartTimerToHandelTimedOut();
							}
						}else
						{
							listCBPeripherals.add(deviceAddress);
						}
					}	
				}
			}else{
				System.out.println("....found other bluetooth device ");
			}
			
		}
	};
    /**
     * Closes any current client, then posts connectGatt to the UI thread. The Thread object serves
     * only as the Runnable and is not started, so mBluetoothGatt is assigned later on the UI
     * thread, not before connect returns. Returns true once the attempt is posted and the state
     * set to connecting; the outcome arrives through mGattCallback.
     */
    public boolean connect(final String address) {
		boolean result = false;
	
		if (mBluetoothAdapter != null && address != null)
		{
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				System.out.println("connect: failed 2");
			} else {
				disconnect();
				Thread t =new Thread( new Runnable() {
					
					@Override
					public void run() {
						// autoConnect false asks for a direct connection attempt rather than
						// waiting in the background for the device.
						mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
					}
				});
				
				mContext.runOnUiThread(t);
				
		        mConnectionState = STATE_CONNECTING;
		        
		        result = true;
			}
		}else
		{
			System.out.println("connect: failed 1");
		}	
		
		return result;
	}

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only a connected link with GATT_SUCCESS proceeds to service discovery; a connected
			// report with an error status closes the client, and the 7-second timer then moves to
			// the next candidate.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mConnectionState = STATE_CONNECTED;
					gatt.discoverServices();
				} else {
					mConnectionState = STATE_DISCONNECTED;
					System.out.println("................ disconnect ");
					disconnect();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A dropped link marks the state disconnected, which the reconnect timer checks,
				// and clears the address given to the constructor.
				mConnectionState = STATE_DISCONNECTED;
				_deviceAddress = null;
			}
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A missing device information service or system ID characteristic issues no read; the
            // candidate is then abandoned by the 7-second timer.
            if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService infoService = gatt.getService( Global.UUID_SERVICE_DEVICE_INFORMATION);
            	if(infoService != null){
            		BluetoothGattCharacteristic infoCharacteristic = infoService.getCharacteristic(Global.UUID_CHARACTERISTIC_SYSTEMID);
            				 	
            		if (infoCharacteristic != null) {
            			gatt.readCharacteristic(infoCharacteristic);
            		}
            		
            	}
			} else {
            	// A discovery failure is reported as not found, without trying another candidate.
            	callbackConnection.NotifyIdentifierFound(null, null);
                System.out.println("onServicesDiscovered: failed " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	if (!isCanceled)
				{
            		// Clearing the flag stops the pending 7-second timer from moving on, and
            		// isFound below keeps the search timer from reporting a failure.
            		isConnectBandTimedOut=false;
					readingStatus = true;
					mAddress = gatt.getDevice().getAddress();
		            sysId =  characteristic.getValue();
		         
		            System.out.println("...................... sysId : "+sysId.toString());
		            
		            isFound=true;
		            
					callbackConnection.NotifyIdentifierFound(mAddress, sysId);
					
					// Keeps the identified device connected by rechecking the link shortly after
					// the read.
					StartTimerToKeepConnection();
				}
            } else {
                System.out.println("onCharacteristicRead: failed ");
                // A failed read abandons this candidate for the next queued one.
                ContinueFindingBand();
            }
        }

    };

    /**
     * Returns null when no client is open or the client lacks the service.
     */
    private BluetoothGattService getBluetoothGattService(BluetoothGatt mBluetoothGatt, UUID UUID_SERVICE) {
		if (mBluetoothGatt != null) {
			BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(UUID_SERVICE);
            if (mBluetoothGattService != null) {
                return mBluetoothGattService;
            } else {
                System.out.println("getBluetoothGattService: failed 1");
            }
        } else {
            System.out.println("getBluetoothGattService: failed 2");
        }
        return null;
	}

    /**
     * Reads a characteristic by service and characteristic UUID on the current client; a missing
     * service yields a null characteristic, which the overload below rejects with a log line. A
     * successful read lands in onCharacteristicRead, the same handler that records the system ID.
     */
    public void readCharacteristic(UUID uuid_service, UUID characteristicUuid) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
        } else {
        	
        	BluetoothGattService mBluetoothGattService = getBluetoothGattService(mBluetoothGatt, uuid_service);
        	
        	BluetoothGattCharacteristic mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(mBluetoothGattService, characteristicUuid);
             
            readCharacteristic(mBluetoothGattCharacteristic);
        }
    }
    
    private BluetoothGattCharacteristic getBluetoothGattCharacteristic(BluetoothGattService mBluetoothGattService, UUID UUID_CHARACTERISTIC) {
		if (mBluetoothGattService != null) {
			BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(UUID_CHARACTERISTIC);
            if (mBluetoothGattCharacteristic != null) {
                return mBluetoothGattCharacteristic;
            } else {
                System.out.println("getBluetoothGattCharacteristic: failed 1");
            }
        } else {
           System.out.println("getBluetoothGattCharacteristic: failed 2");
        }
        return null;
	}

    
    /**
     * Only logs when no adapter, client or characteristic is available; otherwise the value
     * arrives asynchronously in onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
        	System.out.println("----- readCharacteristic: failed");
            return;
        } else {
        	mBluetoothGatt.readCharacteristic(characteristic);
        }
    }
}
