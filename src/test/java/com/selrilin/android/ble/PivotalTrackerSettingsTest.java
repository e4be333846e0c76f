/*
 * Checks PivotalTrackerSettings against a band named SelriLinBand at the pinned address. The
 * writer scans, connects and writes the units packet and then the settings packet, reporting
 * completion once. When the band refuses the first write, a failure is reported and nothing
 * further is sent.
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
public class PivotalTrackerSettingsTest {
	private final List<String> events = new ArrayList<String>();
	private ReminderActivity activity;
	private TrackerBand band;
	private byte[] units;
	private byte[] settings;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		band = new TrackerBand("SelriLinBand", "C0:FF:EE:00:00:01", new byte[] { 1 });
		units = ParserHelper.setDisplayData(activity);
		// Built from the activity's empty preferences, so both packets carry the defaults.
		settings = ParserHelper.requestBLEAllData(activity, Global.TYPE_COMMUNICATE);
	}

	/**
	 * Each call makes a new writer; the band advertises only after StartScanning, since it reports
	 * only to scans already running.
	 */
	private void writeToTheBand() {
		PivotalTrackerSettings writer = new PivotalTrackerSettings(activity, units, settings,
				new IPivotalTrackerSettingsCallback() {
					public void NotifySettingsCompleted() { events.add("completed"); }
					public void NotifySettingsFailed() { events.add("failed"); }
					public void ScanTimedOut() { events.add("timed out"); }
				}, "C0:FF:EE:00:00:01");
		assertTrue(writer.Initialize());
		writer.StartScanning();
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void writesUnitsThenSettingsAndCompletesOnce() {
		writeToTheBand();

		assertEquals(2, band.getReceivedPackets().size());
		assertArrayEquals(units, band.getReceivedPackets().get(0));
		assertArrayEquals(settings, band.getReceivedPackets().get(1));
		assertEquals(Arrays.asList("completed"), events);
	}

	@Test
	public void aFailedWriteReportsFailure() {
		// The units write, the first packet, is acknowledged as failed and not kept.
		band.refuseWriteAt(0);

		writeToTheBand();

		// The settings packet is never sent after the refused units packet, and failure is the
		// only event.
		assertTrue(band.getReceivedPackets().isEmpty());
		assertEquals(Arrays.asList("failed"), events);
	}
}
