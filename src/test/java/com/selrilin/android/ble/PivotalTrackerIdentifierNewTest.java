/*
 * Checks that PivotalTrackerIdentifierNew reports one band per search. With two bands advertising,
 * only the first is reported until ContinueFindingBand is called, which then reports the second.
 * CancelFindingBand then removes its LE scan callback from the adapter.
 */
package com.selrilin.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.example.wb013demo.ReminderActivity;
import com.example.wb013demo.band.TrackerBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PivotalTrackerIdentifierNewTest {

	@Test
	public void reportsTheFirstBandThenContinuesToTheNextAndCancels() {
		ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		TrackerBand first = new TrackerBand("LifeTracker1", "C0:FF:EE:00:00:01", new byte[] { 1, 1 });
		TrackerBand second = new TrackerBand("Pivotal Tracker 1", "C0:FF:EE:00:00:02", new byte[] { 2, 2 });
		List<String> reports = new ArrayList<String>();
		PivotalTrackerIdentifierNew finder = new PivotalTrackerIdentifierNew(activity,
				(address, systemId) -> reports.add(address + " " + Arrays.toString(systemId)), null, null);
		assertTrue(finder.Initialize());
		finder.StartScanning();

		// Both bands advertise before the looper runs, yet only the first is reported, so the
		// finder stops after one find.
		first.advertise();
		second.advertise();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("C0:FF:EE:00:00:01 [1, 1]"), reports);

		// No band advertises again here, so the second report must come from what the earlier scan
		// already saw.
		finder.ContinueFindingBand();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("C0:FF:EE:00:00:01 [1, 1]", "C0:FF:EE:00:00:02 [2, 2]"), reports);

		// The scan callback is still registered after two finds, and it is gone after cancelling.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		finder.CancelFindingBand();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}
}
