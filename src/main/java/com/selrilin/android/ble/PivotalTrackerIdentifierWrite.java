/*
 * Finds a nearby band over Bluetooth LE, reads its system identifier, and can then write two byte
 * arrays of units and settings to it. A scan keeps devices whose name is in trackerNames and
 * connects to the first one. The others wait in a candidate list, and ContinueFindingBand tries
 * them one by one when a 7-second connect timer fires or a read fails. Service discovery triggers
 * either the identifier read or, once isWritingData is set, the settings write. That write is two
 * GATT writes chained through onCharacteristicWrite. Results go to the callback interface, and the
 * connect timer, the 25-second search timer and the keep-connection timer run on their own Timer
 * threads, so they share the flags and gatt fields with the GATT and scan callbacks.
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

/**
 * One instance serves one search-and-write session: the write flags, isCanceled and the candidate
 * lists are only reset in the constructor.
 */
public class PivotalTrackerIdentifierWrite{
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	
	private boolean isWritingData;
	private BluetoothGatt gattConnecting;
	private String mAddress;
	/**
	 * Stays GATT_FAILURE until a system identifier read succeeds; writeDeviceSettings refuses to
	 * write and reports failure until then.
	 */
	private int statusConnecting = BluetoothGatt.GATT_FAILURE;
	
	/**
	 * Progress of the two-step write: units first, then settings; both true means the session
	 * finished.
	 */
	private boolean wroteImperialSettings;
	private boolean wroteTimeSettings;
	private boolean readingStatus;
	private boolean mfinishedStatus;
	/**
	 * Raw value of the system identifier characteristic; null until onCharacteristicRead succeeds.
	 */
	private byte[] sysId;
	private Activity mContext;
	private byte[] mUnitsArray;
	private byte[] mSettingsArray;
	
	private IPivotalTrackerIdentifierWriteCallback callbackConnection;
	private BluetoothGatt mBluetoothGatt;

	
	public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public final static String KEY_HISTORY_HOUR_DATA = "com.selrilin.android.ble.UPADTEDATA";
    public final static String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";
    
    public final static String ACTION_READ_CHARACTERISTIC_SUCCESS =
            "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_SUCCESS";
    public final static String ACTION_WRITE_CHARACTERISTIC_SUCCESS =
            "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_SUCCESS";
    public final static String ACTION_WRITE_CHARACTERISTIC_FAIL =
            "com.selrilin.android.ble.ACTION_WRITE_CHARACTERISTIC_FAIL";
    public final static String ACTION_READ_REMOVE_RSSI =
            "com.selrilin.android.ble.READ_REMOVE_RSSI";
    public final static String ACTION_GATT_CONNECTED =
            "com.selrilin.android.ble.ACTION_GATT_CONNECTED";  
     public final static String ACTION_READCHARACTERISTIC_FAIL =
            "com.selrilin.android.ble.ACTION_READ_CHARACTERISTIC_FAIL";
    public final static String ACTION_GATT_CONNECTED_FAIL =
            "com.selrilin.android.ble.ACTION_GATT_CONNECTED_FAIL";
     public final static String ACTION_GATT_DISCONNECTED =
            "com.selrilin.android.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.selrilin.android.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.selrilin.android.ble.ACTION_DATA_AVAILABLE";
     public final static String ACTION_DEVICE_FOUND =
            "com.selrilin.android.ble.ACTION_DEVICE_FOUND";
    public final static String ACTION_WRITE_DESCRIPTOR =
            "com.selrilin.android.ble.WRITE_DESCRIPTOR";
    
    public final static String ACTION_RETURN_SPECIAL_KEY =
            "ACTION_RETURN_SPECIAL_KEY";
    
     /**
      * Set from the constructor but cleared to null by any disconnect report in
      * onConnectionStateChange.
      */
     private String _deviceAddress;

     
     public byte[] getSystemId(){
    	 return this.sysId;
    	 
     }
     
     public String getAddress(){
    	 return this.mAddress;
    	 
     }
     
     public boolean getReadingStatus(){
    	 return this.readingStatus;
    	 
     }
     
     public boolean getFinishedStatus(){
    	 return this.mfinishedStatus;
    	 
     }
     
     public String getDeviceAddress(){
    	 return this._deviceAddress;
    	 
     }
     
     public int getConnectionState(){
    	 return this.mConnectionState;
    	 
     }
     
    /**
     * Stores the arrays and callback without copying. The two lists must exist before scanning
     * starts, because the scan callback and ContinueFindingBand use them directly.
     */
    public PivotalTrackerIdentifierWrite(Activity context, byte[] unitsArray, byte[] settingsArray, 
    		IPivotalTrackerIdentifierWriteCallback callback, String deviceAddress, String deviceCode){
    	mContext = context;
    	callbackConnection = callback;
    	mUnitsArray = unitsArray;
    	mSettingsArray = settingsArray;
    	this.wroteImperialSettings = false;
    	this.wroteTimeSettings = false;
    	this.readingStatus = false;
    	this.mfinishedStatus = false;
    	this.sysId = null;
    	this._deviceAddress = deviceAddress;
    	listCBPeripherals = new ArrayList<String>();
    	listDeviceAddress = new ArrayList<String>();
    	this._deviceCode = deviceCode;
    	
    	
    }
    
    private Timer timerForMakingConnection;
    private Timer timerHandelConnectBandTimedOut;
    private Timer timerHandelFindBandTimedOut;
    private boolean isConnectBandTimedOut = false;
    /**
     * Retry limit for failed discovery or write while writing: tryingCount starts at 1, so
     * failures at 1 and 2 reconnect and the failure at count 3 reports NotifySettingsFailed.
     */
    final public int MAX_TRYING_COUNT = 3;
    private int tryingCount = 1;
    /**
     * Exact match against the advertised device name; a device with no name gives null and matches
     * none.
     */
    List<String> trackerNames = Arrays.asList("LifeTracker1", "Pivotal Tracker 1", "SelriLinBand");
    /**
     * Once true, the search timeout, ContinueFindingBand and the identifier read handler all do
     * nothing more; nothing in this class sets it false again.
     */
    private boolean isCanceled = false;
    private boolean isNeedToKeepConnection = false;
    private boolean isFound  = false;
    private boolean isAutoDisconnect;
    
    /**
     * Restarts a one-shot 25-second search window: any earlier timer is cancelled and isFound is
     * cleared. If no identifier was read when it fires, the search ends with
     * NotifyIdentifierFound(null, null).
     */
    private void StartTimerToHandelFindBandTimedOut(){
    	System.out.println("......StartTimerToHandelFindBandTimedOut.................");
    	this.isFound = false;
    	
    	if(timerHandelFindBandTimedOut != null){
			try{
				timerHandelFindBandTimedOut.cancel();
				timerHandelFindBandTimedOut = null;
			}
			catch (Exception e) {
			}
			
		}
		
		timerHandelFindBandTimedOut = new Timer();
 		
    	timerHandelFindBandTimedOut.schedule(new TimerTask() {		@Override
    	public void run() {
    		System.out.println("...... timed out.................");
    		
    		// isCanceled is set first so the teardown below and any later ContinueFindingBand call
    		// stop the search for good.
    		if( (!isFound) && (! isCanceled)){
    			isCanceled = true;
    			callbackConnection.NotifyIdentifierFound(null, null);
    			scan(false);
	    		disconnect();	    		
    		}
    		
    		if(timerHandelFindBandTimedOut != null){
    			try{
    				timerHandelFindBandTimedOut.cancel();
    				timerHandelFindBandTimedOut = null;
    			}
    			catch (Exception e) {}
    		    			
    		}
    		
    		System.out.println("......end  timed out.................");
    }}, 25000);
    	
  
		
	}
    
    /**
     * Arms a one-shot 7-second connect timer for the current candidate. The flag is cleared only
     * by a successful identifier read, so a candidate that hasn't produced one by then is dropped.
     */
    private void StartTimerToHandelTimedOut(){
    			
    	isConnectBandTimedOut = true;
    	
		if(timerHandelConnectBandTimedOut != null){
			try{
    			timerHandelConnectBandTimedOut.cancel();
    			timerHandelConnectBandTimedOut = null;
    		}
			catch (Exception e) {}
		}
		
		timerHandelConnectBandTimedOut = new Timer();
 		
 		timerHandelConnectBandTimedOut.schedule(new TimerTask() {		@Override
 			public void run() {
 				 
 				// This timer is done once it fires. It is dropped first, so the timer that
 				// ContinueFindingBand starts for the next candidate stays.
 				if(timerHandelConnectBandTimedOut != null){
 	    			try{
 	    				timerHandelConnectBandTimedOut.cancel();
 	    				timerHandelConnectBandTimedOut = null;
 	    			}
 	    			catch (Exception e) {}
 	    						    			
 	    		}
 				// Still true means no identifier arrived in 7 seconds, so the next queued
 				// candidate is tried.
 				if (isConnectBandTimedOut){
 					ContinueFindingBand();
 					System.out.println(".................... ConnectBandTimedOutEvent");
 				}
 			
 		}}, 7000);
		
	}
    
    /**
     * Schedules a single check 2 seconds after the identifier read: if the link has dropped by
     * then, the same device is reconnected once. It doesn't repeat.
     */
    private void StartTimerToKeepConnection(){
    	
    	if(timerForMakingConnection != null){
			try{
				timerForMakingConnection.cancel();
				timerForMakingConnection = null;
			}
			catch (Exception e) {
				
			}
		}
    	
    	this.isNeedToKeepConnection = true;
		
		timerForMakingConnection = new Timer();
 		
    	timerForMakingConnection.schedule(new TimerTask() {		@Override
    		public void run() {
    			 
    			
    			// Cleared by ContinueFindingBand and CancelFindingBand, so a pending check doesn't
    			// reconnect a device that was given up.
    			if (isNeedToKeepConnection){
    				if (mConnectionState == STATE_DISCONNECTED){
    					
    					System.out.println("...........................re connect");
    					
    					connect(_connectingDevice);
    				}
    				
    			}
    			
    		
    		}}, 2000); 
    	
    }
    
    // Synchronized with the scan callback: the timer thread calls this too, and both change the
    // candidate list.
    public synchronized void ContinueFindingBand(){
    	// After a cancel, nothing further is connected or timed.
    	if (! isCanceled){
    		this.isNeedToKeepConnection = false;
    		
    		// Drops the current candidate's connection before picking another.
    		if (_connectingDevice != null){
    			disconnect();	    							
    		}
    		
    		// Candidates are taken from the end, newest first: with the list [A, B, C], C is
    		// connected next and the list becomes [A, B].
    		if (listCBPeripherals.size() > 0){
    			_connectingDevice = listCBPeripherals.get(listCBPeripherals.size()-1);
    			listCBPeripherals.remove(listCBPeripherals.size()-1);
    			System.out.println("...........................");
    			System.out.println("..........................." + _connectingDevice + "    " + listCBPeripherals.size());
    			System.out.println("...........................");
    			// Each candidate gets a fresh 7-second connect timer and restarts the 25-second
    			// search window.
    			StartTimerToHandelTimedOut();
    			StartTimerToHandelFindBandTimedOut();
    			connect(_connectingDevice);
    		}
    		else{
    			// With no candidates left, the search window is restarted, and the scan callback
    			// connects the next matching device because _connectingDevice is null again.
    			_connectingDevice  = null;
    			StartTimerToHandelFindBandTimedOut();
    			
    		}
    				
    	}
    }
    
    /**
     * Stops the scan, drops the connection and cancels all three timers. Setting isCanceled first
     * keeps a timer that is already running from starting another candidate.
     */
    public void CancelFindingBand(){
    	System.out.println("...........CancelFindingBand................");
    	this.isCanceled = true;
    	this.isNeedToKeepConnection = false;
    	scan(false);
		disconnect();
		stopAllTimers();
    	this.isCanceled = true;
    	
    
    }
    
    
    /**
     * Cancels whichever timers exist and nulls them; a timer that has already fired is just
     * discarded.
     */
    public void stopAllTimers(){
    	if(timerForMakingConnection != null){
			try{
				timerForMakingConnection.cancel();
				timerForMakingConnection = null;
			}
			catch (Exception e) {
				
			}
		}
    	
    	if(timerHandelConnectBandTimedOut != null){
			try{
    			timerHandelConnectBandTimedOut.cancel();
    			timerHandelConnectBandTimedOut = null;
    		}
			catch (Exception e) {
				
			}			
		}
    	
    	if(timerHandelFindBandTimedOut != null){
			try{
    			timerHandelFindBandTimedOut.cancel();
    			timerHandelFindBandTimedOut = null;
    		}
			catch (Exception e) {
				
			}			
		}
    	
    }

    
 	/**
 	 * Must succeed before scan or connect do anything: both return early while mBluetoothAdapter
 	 * is null. Returns false if the service or adapter is unavailable.
 	 */
 	public boolean Initialize() {
 		isAutoDisconnect = true;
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

	public void SetAutoDisconnect(boolean isAuto){
		this.isAutoDisconnect = isAuto;
	}
	
	/**
	 * Scanning and the 25-second search window start together; results arrive in mLeScanCallback.
	 */
	public void StartScanning() {
		
	    scan(true);
	  
	    StartTimerToHandelFindBandTimedOut();
	    
	}
	
	public void StopScanning() {
		
		scan(false);
		
	}
	

	/**
	 * Writes the units array first; onCharacteristicWrite sends the settings after it. Setting
	 * isWritingData makes a later service discovery come back here instead of reading the
	 * identifier.
	 */
	public void writeDeviceSettings(){
		isWritingData = true;
		// Stops the connect, search and keep-connection timers so none of them disconnects or
		// switches devices mid-write.
		stopAllTimers();

		System.out.println("Alex statusConnecting != BluetoothGatt.GATT_SUCCESS  " + mConnectionState);		
		// Only a successful identifier read sets GATT_SUCCESS, so calling this before an
		// identifier was found goes to the failure branch.
		if (statusConnecting == BluetoothGatt.GATT_SUCCESS) {

			// After a dropped link, reconnects the found device; onServicesDiscovered then calls
			// this method again because isWritingData is set.
			if (mConnectionState == STATE_DISCONNECTED){
	    		
				scan(false);
				connect(_connectingDevice);
			}
			else{
				// Uses the gatt handle saved by the identifier read or by onServicesDiscovered,
				// not mBluetoothGatt.
				BluetoothGattService infoService = gattConnecting.getService(Global.UUID_SERVICE);
				if (infoService != null) {
					BluetoothGattCharacteristic infoCharacteristic = infoService.getCharacteristic(Global.UUID_CHARACTERISTIC_COMMUNICATION);		
					if (infoCharacteristic != null) {									
						// The write flags are set false in the constructor and by a failed write, so
						// each instance writes units and settings once, sent again whole after a failure.
						if (wroteImperialSettings == false) { 
								infoCharacteristic.setValue(mUnitsArray);
								gattConnecting.writeCharacteristic(infoCharacteristic);
								System.out.println("Alex 4 - wrote data ");
								
						}
						else{
							System.out.println("Alex 3 - wroteImperialSettings is true ");
						}
					}
					else{
						System.out.println("Alex 2 - infoCharacteristic is null ");
					}
				}
				else{
					System.out.println("Alex 1 - infoService is null ");
				}
			}
			
		} else {
			// No identifier was read, so the callback is told the write failed and both handles
			// are released.
			System.out.println("Alex NotifySettingsFailed: 2 ");
			callbackConnection.NotifySettingsFailed();
			disconnect();
			
			close();
			 System.out.println("Alex statusConnecting != BluetoothGatt.GATT_SUCCESS  ");
	
		}
	}

	/**
	 * Both handles are also closed here. A closed client reports no disconnect, so mBluetoothGatt
	 * and the state are cleared here; gattConnecting keeps its reference until close(). Exceptions
	 * from either call are swallowed.
	 */
	public void disconnect() {
		if (gattConnecting != null) {
			try{
				gattConnecting.disconnect();
				gattConnecting.close();
			}catch(Exception e){}
			
		}

		if (mBluetoothGatt != null) {
			try{
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}catch(Exception e){}
			mBluetoothGatt = null;
		}
		mConnectionState = STATE_DISCONNECTED;
	}

	/**
	 * Unlike disconnect, also nulls gattConnecting, so writeDeviceSettings can't reuse it
	 * afterwards.
	 */
	public void close() {
		if (gattConnecting != null) {
			gattConnecting.close();
			gattConnecting = null;
		}

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
	/**
	 * The same callback object is passed to start and stop, which lets the adapter match the scan
	 * to stop. Does nothing but log if Initialize hasn't set the adapter.
	 */
	public void scan(final boolean start) {
	  if (mBluetoothAdapter != null) {
	    if (start) {
	      mBluetoothAdapter.startLeScan(mLeScanCallback);
	    } else {
	      mBluetoothAdapter.stopLeScan(mLeScanCallback);
	    }
	  }else{
			System.out.println("mBluetoothAdapter: init failed ");

	  }

	}

	/**
	 * Returns true once the connection attempt is scheduled, not when connected; the result
	 * arrives in onConnectionStateChange. Returns false for a missing adapter or address, or when
	 * no device object is given.
	 */
	public boolean connect(final String address) {
		boolean status = false;
	    if (mBluetoothAdapter == null || address == null) {
			System.out.println("connect: failed 1");
	      return status;
	    }
	    
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	    if (device == null) {
			System.out.println("connect: failed 2");
	      return status;
	    }
	    
	    // Any previous connection is released first, so only the new handle stays in
	    // mBluetoothGatt.
	    disconnect();
	   	 
	    // The Thread is only used as a Runnable: runOnUiThread runs its run() on the UI thread, at
	    // once if already there, so connectGatt runs there and no thread is started.
	    Thread t = new Thread(new Runnable() {
			public void run() {
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			}
		});
	    mContext.runOnUiThread(t);	
	    
	
		// Set right after scheduling, so state reads CONNECTING even before connectGatt has run.
		mConnectionState = STATE_CONNECTING;
	
		status = true;
		return status;
	}
	
	/**
	 * Returns null, after logging, when either the gatt handle or the service is missing; the
	 * characteristic lookup below follows the same rule.
	 */
	private BluetoothGattService getBluetoothGattService(BluetoothGatt mBluetoothGatt, UUID UUID_SERVICE) {
        if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
		    if (service != null) {
		    	return service;
		    }else{
				System.out.println("getBluetoothGattService: failed 1");

		    	return null;
		    }
        }
		System.out.println("getBluetoothGattService: failed 2");

        return null;
    }
	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(BluetoothGattService mBluetoothGattService, UUID UUID_CHARACTERISTIC) {
        if (mBluetoothGattService != null) {
			BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID_CHARACTERISTIC);
		    if (characteristic != null) {
		    	return characteristic;
		    } else {
				System.out.println("getBluetoothGattCharacteristic: failed 1");

		    	return null;
		    }
        }
		System.out.println("getBluetoothGattCharacteristic: failed 2");

        return null;
    }
	  /**
	   * A missing service or characteristic becomes null and ends in the logged failure of the
	   * overload below.
	   */
	  public void readCharacteristic(UUID uuid_service, UUID characteristicUuid) {
		  if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			  BluetoothGattService mBluetoothGattService = getBluetoothGattService(mBluetoothGatt,uuid_service);
			  BluetoothGattCharacteristic mBluetoothGattCharacteristic = getBluetoothGattCharacteristic(mBluetoothGattService,characteristicUuid);
			  readCharacteristic(mBluetoothGattCharacteristic);
		  }
	  }

	
	/**
	 * The value arrives later in onCharacteristicRead, not as a return value.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter != null && mBluetoothGatt != null && characteristic != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }else {
            System.out.println("----- readCharacteristic: failed");

        }
    }
	

	
	/**
	 * listDeviceAddress holds every matching address seen, so each device is handled once per
	 * instance; listCBPeripherals holds only those still waiting for a connect attempt.
	 */
	List<String> listCBPeripherals;
	List<String> listDeviceAddress;
	private String _connectingDevice;
	private String _deviceCode = null;
	   
	   /**
	    * Runs on a Bluetooth thread for each advertisement, so the same device is reported many
	    * times.
	    */
	   private BluetoothAdapter.LeScanCallback mLeScanCallback =
	            new BluetoothAdapter.LeScanCallback() {
	        @Override
	        public void onLeScan( final BluetoothDevice device,  int rssi, byte [] b) {
	        	 Bundle vBundle = new Bundle();
 		         vBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device); 
 		         
 		        if (trackerNames.contains(device.getName())){
            		String deviceAddress = device.getAddress();
            		
            		// Locks the same monitor as ContinueFindingBand, so the candidate list and
            		// _connectingDevice are never changed by the timer and this callback together;
            		// the nested ContinueFindingBand call re-enters the lock.
            		synchronized (PivotalTrackerIdentifierWrite.this) {
	            		if (! listDeviceAddress.contains(deviceAddress)){
	            			listDeviceAddress.add(deviceAddress);
            			
		            		// No device in progress: this one is connected now and any later
		            		// matches are queued.
		            		if (_connectingDevice == null){
	            			
		            			  _connectingDevice = deviceAddress;
		            			  // A false result means the attempt never started, so the next
		            			  // candidate is tried at once.
		            			  if (!connect(device.getAddress())){
		          		        	 ContinueFindingBand();
		          		         }
		          		         else{
		          		        	  System.out.println("******************  found device: " + deviceAddress);
		          		        	 StartTimerToHandelTimedOut();
		          		         }      		        
	            					               
		      		        
			      			}
			      			else{
			      				listCBPeripherals.add(deviceAddress);		      				 
		      		
			      			}
	            		}
            		}
	            	
					
            	}
            	else{
            		System.out.println("....found other bluetooth device ");
            		
            	}
	        }
	    };
	    /**
	     * Written by GATT callbacks, connect and disconnect, and read by the timers and
	     * writeDeviceSettings.
	     */
	    private int mConnectionState = STATE_DISCONNECTED;
	    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
	        @Override
	        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
	                // Discovery is started only on a successful connect; its result decides
	                // between reading the identifier and writing settings.
	                if (status == BluetoothGatt.GATT_SUCCESS) {

	                  	mConnectionState = STATE_CONNECTED;
		                 gatt.discoverServices();
		                
	                } else {	                
	                	// A connect report with an error status is treated as a drop and both
	                	// handles are released.
	                	mConnectionState = STATE_DISCONNECTED;
	                	 System.out.println("................ disconnect ");
	                	 disconnect();
	                }	                
	            }
	             else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                // The keep-connection timer and writeDeviceSettings react to this state by
	                // reconnecting.
	                mConnectionState = STATE_DISCONNECTED;
	                _deviceAddress  = null;
	            }
	        }
	        
	        @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	        	
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService infoService = gatt.getService(Global.UUID_SERVICE_DEVICE_INFORMATION);
					if (infoService != null) {
						// The device information service must exist for either path; if it is
						// missing, nothing follows and only the connect timer moves the search on.
						if (isWritingData)
						{
							gattConnecting = gatt;	 
	                        writeDeviceSettings();
						}
						else{
						// Reads the system identifier; the result continues in
						// onCharacteristicRead.
						BluetoothGattCharacteristic infoCharacteristic = infoService.getCharacteristic(Global.UUID_CHARACTERISTIC_SYSTEMID);		
	
						if (infoCharacteristic != null) {
							gatt.readCharacteristic(infoCharacteristic);
						}
						}
						
					}
					

					
                } else {
                	// Counts retries only while writing: with tryingCount 1, failures at 1 and 2
                	// reconnect and the third reports failure and resets the count to 0. When not
                	// writing, every failure reconnects.
                	if (isWritingData == true  && tryingCount >= MAX_TRYING_COUNT){
                		callbackConnection.NotifySettingsFailed();
		                System.out.println("onServicesDiscovered: failed " + status);
		                close();
                		tryingCount = 0;
                		isWritingData = false;
		            }
                	else{
                		connect(_connectingDevice);
                		System.out.println("alex re-connect Band in onServicesDiscovered" + tryingCount);
		            	tryingCount++;
                	}
                  
                }
                
            }
	        // Result of a characteristic read operation
	        @Override
	        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        	 if (status == BluetoothGatt.GATT_SUCCESS) {
	        	    	
	        	    	// A read finishing after a cancel is ignored, so no result is reported
	        	    	// after the search ended.
	        	    	if (isCanceled == false){
	        	    		
		        	    	// Clearing the flag stops the 7-second timer from moving to another
		        	    	// candidate, and isFound stops the 25-second timer from reporting
		        	    	// failure.
		        	    	isConnectBandTimedOut = false;
		        	    	readingStatus = true;
		        	    	gattConnecting = gatt;
		                    statusConnecting = status;
		                    mAddress = gatt.getDevice().getAddress();
		                    sysId = characteristic.getValue();
		                    System.out.println("...................... sysId : " +  sysId.toString());
		                    isFound = true;
		                    callbackConnection.NotifyIdentifierFound(mAddress, sysId);
		                    // The device stays connected for a later writeDeviceSettings; this
		                    // timer reconnects it once if the link has dropped 2 seconds later.
		                    StartTimerToKeepConnection();
	        	    	}
	        	    	
	                } else {	                
	                	 System.out.println("onCharacteristicRead: failed " );
	                	 // A failed identifier read abandons this device for the next candidate.
	                	 ContinueFindingBand();
	                	
	                }	             
	        }
	   	
	        
	        @Override
	        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        	 UUID uuid = characteristic.getUuid();
	        	 // Only writes to the communication characteristic drive the two-step sequence.
	        	 if(uuid.equals(Global.UUID_CHARACTERISTIC_COMMUNICATION)){
	            	 if (status == BluetoothGatt.GATT_SUCCESS) {	
	            	
               	 	
	            		 // Units accepted, so the settings array is written next on the same
	            		 // characteristic.
	            		 if (wroteImperialSettings == false && wroteTimeSettings == false) {
                     		wroteImperialSettings = true;
                           
                     	
                        		characteristic.setValue(mSettingsArray);
                        	    gatt.writeCharacteristic(characteristic);
                        	   
                        	
                     	} 
                     	else if (wroteImperialSettings == true && wroteTimeSettings == false) {
                     		
                     		
                     		// Settings accepted: the session is marked finished, reported, and the
                     		// connection and search timer are released.
                     		wroteTimeSettings = true;
                     		mfinishedStatus = true;
                     		isWritingData = false;
                     		callbackConnection.NotifySettingsCompleted();

                     		disconnect();
                     		close();   
                     		try{	                     			
		                     			
	                     		 if(timerHandelFindBandTimedOut != null){
	                     			timerHandelFindBandTimedOut.cancel();
	                     			timerHandelFindBandTimedOut = null;
	                     		}
	                     		}
	                     		catch (Exception e) {}
                        	
                     	}
                      
                   
                 } else {
                	 // The retry, or a later writeDeviceSettings, starts again from the units.
                	 wroteImperialSettings = false;
                	 
                	 // tryingCount is incremented after both branches, so a final failure leaves
                	 // it at 1 rather than 0, and a retry with tryingCount 1 leaves 2.
                	 if (isWritingData == true  && tryingCount >= MAX_TRYING_COUNT){
                			callbackConnection.NotifySettingsFailed();
        	                System.out.println("Alex NotifySettingsFailed: 1 ");
	                		close();
	                		tryingCount = 0;
	                		isWritingData = false;
	                		
	                	}
	                	else{
	                		 System.out.println("Alex try to re-connect Band: " + tryingCount);
	                		 connect(_connectingDevice);
	                	}
	                  tryingCount++;
                 }
            }
	        }
	    };
	    
	   
		
	    
	     
	  
	   
}
