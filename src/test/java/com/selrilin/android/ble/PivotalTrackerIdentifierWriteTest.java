/*
 * Checks PivotalTrackerIdentifierWrite, which identifies a band first and writes to it only when
 * writeDeviceSettings is called. A write sends the units packet and then the settings packet to
 * the communication characteristic, and then reports completion once. identify must run before the
 * write: without it, nothing is sent and only a failure is reported. The tests also cover writing
 * again after the link dropped and resending after the band refused the settings write.
 */
package com.selrilin.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.wb013demo.ReminderActivity;
import com.example.wb013demo.band.TrackerBand;
import com.example.wb013demo.helper.Global;
import com.example.wb013demo.helper.ParserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PivotalTrackerIdentifierWriteTest {
	private final List<String> events = new ArrayList<String>();
	private TrackerBand band;
	private byte[] units;
	private byte[] settings;
	private PivotalTrackerIdentifierWrite writer;

	@Before
	public void setUp() {
		ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		band = new TrackerBand("LifeTracker1", "C0:FF:EE:00:00:01", new byte[] { 7, 7 });
		units = ParserHelper.setDisplayData(activity);
		// Both packets come from the activity's preferences, which are empty here, so they carry
		// the defaults.
		settings = ParserHelper.requestBLEAllData(activity, Global.TYPE_COMMUNICATE);
		writer = new PivotalTrackerIdentifierWrite(activity, units, settings,
				new IPivotalTrackerIdentifierWriteCallback() {
					public void NotifySettingsCompleted() { events.add("completed"); }
					public void NotifySettingsFailed() { events.add("failed"); }
					public void ScanTimedOut() { events.add("timed out"); }
					public void NotifyIdentifierFound(String address, byte[] systemId) {
						events.add(address + " " + Arrays.toString(systemId));
					}
				}, null, null);
		assertTrue(writer.Initialize());
	}

	private void identify() {
		writer.StartScanning();
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();
		// Identification reports before any packet is written.
		assertEquals(Arrays.asList("C0:FF:EE:00:00:01 [7, 7]"), events);
	}

	/**
	 * Exactly two packets, units then settings, and exactly one completion after the
	 * identification.
	 */
	private void assertWritten() {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, band.getReceivedPackets().size());
		assertArrayEquals(units, band.getReceivedPackets().get(0));
		assertArrayEquals(settings, band.getReceivedPackets().get(1));
		assertEquals(Arrays.asList("C0:FF:EE:00:00:01 [7, 7]", "completed"), events);
	}

	@Test
	public void identifiesThenWritesUnitsAndSettings() {
		identify();
		writer.writeDeviceSettings();
		assertWritten();
	}

	@Test
	public void writeAfterTheLinkDroppedConnectsAgain() {
		identify();
		// The next write reaches the band anyway, over a new connection.
		band.dropLink();
		writer.writeDeviceSettings();
		assertWritten();
	}

	@Test
	public void aRefusedSettingsWriteIsSentAgainAfterTheUnits() {
		identify();
		// The band acknowledges the settings write, its second packet, as failed and does not keep
		// it.
		band.refuseWriteAt(1);
		writer.writeDeviceSettings();
		shadowOf(Looper.getMainLooper()).idle();

		// After the refusal the writer sent the units again and then the settings, so the list
		// holds units, units, settings; dropping the first leaves the pair assertWritten expects,
		// and events show no failure.
		band.getReceivedPackets().remove(0);
		assertWritten();
	}

	@Test
	public void writeBeforeIdentificationFails() {
		// No identify first, so no band is known: nothing is written and only "failed" is
		// reported.
		writer.writeDeviceSettings();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(band.getReceivedPackets().isEmpty());
		assertEquals(Arrays.asList("failed"), events);
	}
}
