/*
 * Checks that PivotalTrackerEpochData reads three records from a TrackerBand and reports the
 * outcome through its callback. setUp creates the reader and starts its scan before any band
 * advertises, which the band needs in order to be seen. The callbacks append to events and keep
 * the delivered matrix, so each test can assert both the order of the callbacks and the rows. The
 * tests cover one full pass, a second pass on the same reader, and a link dropped partway through
 * a read.
 */
package com.selrilin.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.wb013demo.ReminderActivity;
import com.example.wb013demo.band.TrackerBand;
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
public class PivotalTrackerEpochDataTest {
	/**
	 * Callback names in the order they fire.
	 */
	private final List<String> events = new ArrayList<String>();
	private byte[][] matrix;
	private TrackerBand band;
	private PivotalTrackerEpochData reader;

	@Before
	public void setUp() {
		ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		band = new TrackerBand("LifeTracker1", "C0:FF:EE:00:00:01", new byte[] { 1 });
		reader = new PivotalTrackerEpochData(activity, new IPivotalTrackerEpochDataCallback() {
			public void ScanTimedOut() { events.add("timed out"); }
			public void NotifyReadingEpochDataCompleted(byte[][] epochDataMatrix) {
				events.add("completed");
				matrix = epochDataMatrix;
			}
			public void NotifyReadingEpochDataFail(int errorCode) { events.add("fail " + errorCode); }
			public void SwitchLoaders() { events.add("switch loaders"); }
		}, 3, null);
		assertTrue(reader.Initialize());
		reader.StartScanning();
	}

	/**
	 * Byte 2 differs for each hour, so each matrix row can be matched to the request that fetched
	 * it.
	 */
	private static byte[] record(int hour) {
		byte[] record = new byte[20];
		record[2] = (byte) (100 + hour);
		record[7] = 90;
		return record;
	}

	private void putThreeRecords() {
		for (int hour = 0; hour < 3; hour++) {
			band.putRecord(hour, record(hour));
		}
	}

	@Test
	public void requestsEachRecordInOrderAndDeliversTheMatrix() {
		putThreeRecords();

		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		// SwitchLoaders fires once before completion, and no failure is reported.
		assertEquals(Arrays.asList("switch loaders", "completed"), events);
		for (int hour = 0; hour < 3; hour++) {
			// The requests go out as labels 0, 1 and 2 in order, and each row holds the record for
			// its label.
			assertArrayEquals(ParserHelper.requestBLE20MinData(hour), band.getReceivedPackets().get(hour));
			assertArrayEquals(record(hour), matrix[hour]);
		}
		assertEquals(3, band.getReceivedPackets().size());
	}

	@Test
	public void theSameReaderReadsAgainFromTheFirstRecord() {
		putThreeRecords();
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		// Calling Initialize and StartScanning again on the same reader starts a new pass.
		assertTrue(reader.Initialize());
		reader.StartScanning();
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("switch loaders", "completed", "switch loaders", "completed"), events);
		assertEquals(6, band.getReceivedPackets().size());
		// The fourth packet asks for label 0 again, so the second pass starts at the first record
		// instead of going on from the last.
		assertArrayEquals(ParserHelper.requestBLE20MinData(0), band.getReceivedPackets().get(3));
		assertArrayEquals(record(2), matrix[2]);
	}

	@Test
	public void aLinkDroppedBeforeTheLastRecordFails() {
		// Only label 0 has a record, so the request for label 1 gets no answer and the reader is
		// left waiting.
		band.putRecord(0, record(0));

		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();
		// Two packets arrived: the answered request for label 0 and the unanswered one for label
		// 1.
		assertEquals(2, band.getReceivedPackets().size());

		band.dropLink();
		// The failure, with code 1, arrives during dropLink itself, without idling the looper.
		assertEquals(Arrays.asList("switch loaders", "fail 1"), events);
	}
}
