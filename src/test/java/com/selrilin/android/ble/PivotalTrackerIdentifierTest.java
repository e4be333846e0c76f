/*
 * Checks what PivotalTrackerIdentifier reports for each kind of band it meets. A band it finds is
 * connected and its address and system ID are reported. A refused connect reports null for both. A
 * connection kept open does not report again when it reads a characteristic the band lacks. A scan
 * pinned to an address reports nothing for a known band at another address, or for the pinned
 * address when its name isn't accepted.
 */
package com.selrilin.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.wb013demo.ReminderActivity;
import com.example.wb013demo.band.TrackerBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PivotalTrackerIdentifierTest {
	/**
	 * The last byte is above 127, so Arrays.toString prints it signed as -120 in the expected
	 * reports.
	 */
	private static final byte[] SYSTEM_ID = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };
	private final List<String> reports = new ArrayList<String>();
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
	}

	/**
	 * Builds, initializes and starts an identifier; a null address leaves the scan unpinned.
	 */
	private PivotalTrackerIdentifier scanPinnedTo(String deviceAddress) {
		PivotalTrackerIdentifier identifier = new PivotalTrackerIdentifier(activity,
				(address, systemId) -> reports.add(address + " " + Arrays.toString(systemId)), deviceAddress);
		assertTrue(identifier.Initialize());
		identifier.StartScanning();
		return identifier;
	}

	@Test
	public void findsTheBandAndReportsItsAddressAndSystemId() {
		TrackerBand band = new TrackerBand("LifeTracker1", "C0:FF:EE:00:00:01", SYSTEM_ID);
		scanPinnedTo(null);

		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("C0:FF:EE:00:00:01 [1, 2, 3, 4, 5, 6, 7, -120]"), reports);
	}

	@Test
	public void aFailedConnectReportsNoTracker() {
		TrackerBand band = new TrackerBand("LifeTracker1", "C0:FF:EE:00:00:01", SYSTEM_ID);
		band.refuseConnections(true);
		scanPinnedTo(null);

		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		// The failed connect still calls back, with both the address and the system ID null.
		assertEquals(Arrays.asList("null null"), reports);
	}

	@Test
	public void aKeptConnectionReadsNothingFromAMissingCharacteristic() {
		TrackerBand band = new TrackerBand("LifeTracker1", "C0:FF:EE:00:00:01", SYSTEM_ID);
		PivotalTrackerIdentifier identifier = scanPinnedTo(null);
		// With auto-disconnect off, the link stays open after identification, so
		// readCharacteristic has a connection to use.
		identifier.SetAutoDisconnect(false);
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		// Random UUIDs match no service on the band, and the reports list stays at the single
		// identification.
		identifier.readCharacteristic(UUID.randomUUID(), UUID.randomUUID());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("C0:FF:EE:00:00:01 [1, 2, 3, 4, 5, 6, 7, -120]"), reports);
	}

	@Test
	public void reportsNothingForAnotherAddressOrAnUnknownName() {
		TrackerBand elsewhere = new TrackerBand("SelriLinBand", "C0:FF:EE:00:00:02", SYSTEM_ID);
		TrackerBand headset = new TrackerBand("Headset", "C0:FF:EE:00:00:03", SYSTEM_ID);
		// SelriLinBand is an accepted name but at the wrong address; Headset is at the pinned
		// address but its name is not accepted.
		scanPinnedTo("C0:FF:EE:00:00:03");

		elsewhere.advertise();
		headset.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(reports.isEmpty());
	}
}
