/*
 * Runs the whole app flow once under Robolectric and prints each step. It saves a reminder through
 * ReminderActivity's screen, then lets a TrackerBand answer three BLE clients in turn: the
 * identifier, the settings writer and the epoch-data reader. Each client needs the same order of
 * calls: construct it, Initialize, StartScanning, then band.advertise() and idle the main looper.
 * The band reports only to LE scans already running, and it posts its connection reply and
 * notifications to the main looper. The settings packet is built from the preferences the Save
 * click has just written, so the reminder screen must come first.
 */
package com.example.wb013demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.example.wb013demo.band.TrackerBand;
import com.example.wb013demo.helper.CalendarHelper;
import com.example.wb013demo.helper.Global;
import com.example.wb013demo.helper.ParserHelper;
import com.selrilin.android.ble.IPivotalTrackerEpochDataCallback;
import com.selrilin.android.ble.IPivotalTrackerSettingsCallback;
import com.selrilin.android.ble.PivotalTrackerEpochData;
import com.selrilin.android.ble.PivotalTrackerIdentifier;
import com.selrilin.android.ble.PivotalTrackerSettings;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calling app's part, run under Robolectric with one stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class BandExample {
	private static final String ADDRESS = "C0:FF:EE:00:00:01";

	private static void say(String line) {
		System.out.println(">>> " + line);
	}

	/**
	 * Runs every task queued on the main looper; the band's connect reply and record notifications
	 * are posted there, so no callback fires until this runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicking the time view opens a TimePickerDialog; the newest dialog is set to hour:00 and
	 * confirmed, and the looper is idled so the choice reaches the activity before the next step.
	 */
	private static void chooseHour(ReminderActivity activity, int timeViewId, int hour) {
		activity.findViewById(timeViewId).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void run() {
		// The reminder screen: Mon and Fri, 9:00 to 18:00, every 45 minutes.
		ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		// End 18 is later than begin 9, which the activity requires before it saves.
		chooseHour(activity, R.id.text_time_begin, 9);
		chooseHour(activity, R.id.text_time_end, 18);
		((ToggleButton) activity.findViewById(R.id.button_mon)).setChecked(true);
		((ToggleButton) activity.findViewById(R.id.button_fri)).setChecked(true);
		((ToggleButton) activity.findViewById(R.id.button_reminder_switch)).setChecked(true);
		((EditText) activity.findViewById(R.id.text_interval)).setText("45");
		// The Save button is found by its visible text; findViewsWithText collects every view
		// whose text contains the word, and the first match is clicked.
		ArrayList<View> save = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		// The toast reads "save success" only when the input was accepted.
		say("reminder screen: " + ShadowToast.getTextOfLatestToast());

		// The identifier later reports these system ID bytes as they are given here.
		TrackerBand band = new TrackerBand("LifeTracker1", ADDRESS, new byte[] { 0x12, 0x34, 0x56, 0x78, 0, 0, 0x0A, 0x0B });

		// Identify the band.
		PivotalTrackerIdentifier identifier = new PivotalTrackerIdentifier(activity,
				(address, systemId) -> say("identified " + address + ", system ID " + Arrays.toString(systemId)), null);
		// Initialize must come before StartScanning, and the scan must be running before
		// advertise(), or the band is never reported.
		identifier.Initialize();
		identifier.StartScanning();
		band.advertise();
		idle();

		// Write the display units and the settings, with the saved reminder in bytes 14 to 17.
		PivotalTrackerSettings settings = new PivotalTrackerSettings(activity, ParserHelper.setDisplayData(activity),
				ParserHelper.requestBLEAllData(activity, Global.TYPE_COMMUNICATE), new IPivotalTrackerSettingsCallback() {
					public void NotifySettingsCompleted() { say("NotifySettingsCompleted"); }
					public void NotifySettingsFailed() { say("NotifySettingsFailed"); }
					public void ScanTimedOut() { say("ScanTimedOut"); }
				}, ADDRESS);
		// The writer sends the units packet first and the settings packet second; the band keeps
		// both, and the loop below prints them in that order.
		settings.Initialize();
		settings.StartScanning();
		band.advertise();
		idle();
		for (byte[] packet : band.getReceivedPackets()) {
			say("band received " + Arrays.toString(packet));
		}

		// Read three 20-minute records, the last one ending now.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// Bytes 8 to 11 of a record hold seconds since this 2000-01-01 calendar, low byte first,
		// which is the order parserBLEValue reads.
		long epoch = CalendarHelper.get20000101Datetime().getTimeInMillis();
		for (int hour = 0; hour < 3; hour++) {
			// The records end 40, 20 and 0 minutes before now; for hour 0 this subtracts 2 * 20 *
			// 60 = 2400 seconds.
			long seconds = (now - epoch) / 1000 - (2 - hour) * 20 * 60;
			// Steps go in bytes 2 and 3 and calories in bytes 4 and 5, both low byte first, then
			// sleep movement in byte 6 and battery in byte 7; hour 2 gives 170 steps, 25 calories,
			// sleep 2 and 80% battery.
			byte[] record = { (byte) 0xAA, (byte) 0xA1, (byte) (60 * hour + 50), 0, (byte) (10 * hour + 5), 0,
					(byte) hour, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < 4; i++) {
				record[8 + i] = (byte) (seconds >> (8 * i));
			}
			// The band answers a data request whose byte 2 equals this hour label, so the reader's
			// requests for labels 0 to 2 each receive one record.
			band.putRecord(hour, record);
		}
		// The reader fetches 3 records; SwitchLoaders fires once it is connected and before the
		// records arrive.
		PivotalTrackerEpochData epochData = new PivotalTrackerEpochData(activity, new IPivotalTrackerEpochDataCallback() {
			public void ScanTimedOut() { say("ScanTimedOut"); }
			// One row per record, in the order requested, each parsed and printed.
			public void NotifyReadingEpochDataCompleted(byte[][] epochDataMatrix) {
				for (byte[] row : epochDataMatrix) {
					say("record:\n" + ParserHelper.parserBLEValue(row).trim());
				}
			}
			public void NotifyReadingEpochDataFail(int errorCode) { say("NotifyReadingEpochDataFail " + errorCode); }
			public void SwitchLoaders() { say("connected, reading records"); }
		}, 3, ADDRESS);
		epochData.Initialize();
		epochData.StartScanning();
		band.advertise();
		idle();
	}
}
