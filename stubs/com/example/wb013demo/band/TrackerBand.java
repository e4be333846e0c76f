/*
 * Stand-in for the tracker band, a BLE device that these machines lack. It plays the band on
 * Robolectric's Bluetooth for the BLE library as it is: it advertises to the LE scan callbacks,
 * offers the band's two GATT services on each new connection, keeps every packet written to the
 * communication characteristic and answers each 20-minute data request with the record it was
 * given for that hour, as a notification. On request it fails connects, or writes, as a band
 * out of reach does.
 */
package com.example.wb013demo.band;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;

import com.example.wb013demo.helper.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class TrackerBand {
	private final String address;
	private final byte[] systemId;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();
	private final List<byte[]> receivedPackets = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private int refusedWrite = -1;
	private boolean refusingConnections;

	public TrackerBand(String name, String address, byte[] systemId) {
		this.address = address;
		this.systemId = systemId;
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
	}

	/** Reports the band once to every LE scan running now. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	/** The 20-byte record that answers the data request for this hour label. */
	public void putRecord(int hourLabel, byte[] record) {
		records.put(hourLabel, record);
	}

	/** Acknowledges as failed, once, the write that would be kept as packet number index (from 0). */
	public void refuseWriteAt(int index) {
		refusedWrite = index;
	}

	/** While set, each connect fails: the link is reported down with a failure status. */
	public void refuseConnections(boolean refuse) {
		refusingConnections = refuse;
	}

	/** The packets written to the communication characteristic, in order. */
	public List<byte[]> getReceivedPackets() {
		return receivedPackets;
	}

	/** Drops the latest connection, as a band that goes out of range. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);

		BluetoothGattService dataService = new BluetoothGattService(Global.UUID_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic communication = new BluetoothGattCharacteristic(
				Global.UUID_CHARACTERISTIC_COMMUNICATION,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		communication.addDescriptor(new BluetoothGattDescriptor(Global.UUID_DESCRIPTOR_CONFIGURATION,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		dataService.addCharacteristic(communication);

		BluetoothGattService infoService = new BluetoothGattService(Global.UUID_SERVICE_DEVICE_INFORMATION,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic systemIdCharacteristic = new BluetoothGattCharacteristic(
				Global.UUID_CHARACTERISTIC_SYSTEMID, BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		systemIdCharacteristic.setValue(systemId.clone());
		infoService.addCharacteristic(systemIdCharacteristic);

		shadowGatt.addDiscoverableService(dataService);
		shadowGatt.addDiscoverableService(infoService);
		shadowGatt.allowCharacteristicNotification(communication);
		shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
		// The band answers later: the app's connectGatt has returned before the link is reported.
		mainHandler.post(() -> {
			if (refusingConnections) {
				shadowGatt.getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE,
						BluetoothProfile.STATE_DISCONNECTED);
			} else {
				shadowGatt.notifyConnection(address);
			}
		});
	}

	/** The band's side of one connection, between Robolectric's GATT and the app's callback. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private boolean notifying;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (receivedPackets.size() == refusedWrite) {
				refusedWrite = -1;
				app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
				return;
			}
			byte[] packet = characteristic.getValue().clone();
			receivedPackets.add(packet);
			app.onCharacteristicWrite(gatt, characteristic, status);

			byte[] record = records.get(packet[2] & 0xFF);
			if (notifying && (packet[0] & 0xFF) == 0xAA && (packet[1] & 0xFF) == 0xA1 && record != null) {
				mainHandler.post(() -> {
					byte[] value = record.clone();
					characteristic.setValue(value);
					app.onCharacteristicChanged(gatt, characteristic, value);
				});
			}
		}
	}
}
