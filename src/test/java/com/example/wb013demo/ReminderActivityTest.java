/*
 * Exercises ReminderActivity on Robolectric: the defaults it shows, Save writing the reminder to
 * preferences under Global.KEY_DEMO and a fresh screen reading them back, rejected input showing
 * only a toast, and Back finishing the screen. The helpers drive the UI as a user would, opening
 * time dialogs and clicking buttons by their text, and each one idles the main looper so posted
 * work runs before anything is asserted. The second test depends on preferences lasting across two
 * activities within one test. The third expects an empty store, because Robolectric gives each
 * test fresh preferences.
 */
package com.example.wb013demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.wb013demo.helper.Global;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

	private static ReminderActivity open() {
		return Robolectric.buildActivity(ReminderActivity.class).setup().get();
	}

	private static ToggleButton toggle(ReminderActivity activity, int id) {
		return (ToggleButton) activity.findViewById(id);
	}

	private static String text(ReminderActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts exactly one view contains the word, so a second button whose text matches would fail
	 * here instead of being clicked by mistake.
	 */
	private static void clickButton(ReminderActivity activity, String word) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the time dialog from the view, sets hour:00, confirms it, then idles so the activity
	 * shows the new time.
	 */
	private static void chooseHour(ReminderActivity activity, int timeViewId, int hour) {
		activity.findViewById(timeViewId).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Same preference file the activity saves to and ParserHelper reads from.
	 */
	private static SharedPreferences prefs(ReminderActivity activity) {
		return activity.getSharedPreferences(Global.KEY_DEMO, Context.MODE_PRIVATE);
	}

	@Test
	public void opensOnDefaults() {
		ReminderActivity activity = open();

		// These defaults match the values requestBLEAllData sends when nothing is saved: begin 7,
		// end 23, interval 30.
		assertEquals("07:00", text(activity, R.id.text_time_begin));
		assertEquals("23:00", text(activity, R.id.text_time_end));
		assertEquals("30", text(activity, R.id.text_interval));
		assertFalse(toggle(activity, R.id.button_reminder_switch).isChecked());
		for (int id : new int[] { R.id.button_mon, R.id.button_tue, R.id.button_wed, R.id.button_thu,
				R.id.button_fri, R.id.button_sat, R.id.button_sun }) {
			assertFalse(toggle(activity, id).isChecked());
		}
	}

	@Test
	public void saveStoresTheReminderAndANewScreenShowsIt() {
		ReminderActivity activity = open();
		chooseHour(activity, R.id.text_time_begin, 9);
		chooseHour(activity, R.id.text_time_end, 18);
		toggle(activity, R.id.button_mon).setChecked(true);
		toggle(activity, R.id.button_fri).setChecked(true);
		toggle(activity, R.id.button_reminder_switch).setChecked(true);
		((EditText) activity.findViewById(R.id.text_interval)).setText("45");

		clickButton(activity, "Save");

		assertEquals("save success", ShadowToast.getTextOfLatestToast());
		SharedPreferences pref = prefs(activity);
		assertEquals(Global.TYPE_ALARM_ON, pref.getInt(ReminderActivity.REMINDER_STATE, -1));
		assertEquals(9, pref.getInt(ReminderActivity.REMINDER_HOUR_BEGIN, -1));
		assertEquals(18, pref.getInt(ReminderActivity.REMINDER_HOUR_END, -1));
		assertEquals(45, pref.getInt(ReminderActivity.REMINDER_INTERVAL, -1));
		// The eight characters are the reminder's day byte in binary; requestBLEAllData turns
		// 00010001 into 17 for Monday and Friday.
		assertEquals("00010001", pref.getString(ReminderActivity.REMINDER_REPEAT, null));

		// A second screen in the same test reads the saved values back into its views.
		ReminderActivity again = open();
		assertEquals("09:00", text(again, R.id.text_time_begin));
		assertEquals("18:00", text(again, R.id.text_time_end));
		assertEquals("45", text(again, R.id.text_interval));
		assertTrue(toggle(again, R.id.button_reminder_switch).isChecked());
		assertTrue(toggle(again, R.id.button_mon).isChecked());
		assertTrue(toggle(again, R.id.button_fri).isChecked());
		assertFalse(toggle(again, R.id.button_tue).isChecked());
		assertFalse(toggle(again, R.id.button_sun).isChecked());
	}

	@Test
	public void rejectedInputShowsItsToastAndStoresNothing() {
		ReminderActivity activity = open();
		EditText interval = (EditText) activity.findViewById(R.id.text_interval);

		// Begin is still the default 07:00, so an end of 07:00 is not later and Save is refused.
		chooseHour(activity, R.id.text_time_end, 7);
		clickButton(activity, "Save");
		assertEquals("please set end time later than begin time", ShadowToast.getTextOfLatestToast());

		// End 8 passes the time check, so the interval check is reached, and 61 is above its range
		// of 0 to 60.
		chooseHour(activity, R.id.text_time_end, 8);
		interval.setText("61");
		clickButton(activity, "Save");
		assertEquals("the range of the interval is 0 to 60", ShadowToast.getTextOfLatestToast());

		// Empty interval text is refused with the same range toast.
		interval.setText("");
		clickButton(activity, "Save");
		assertEquals("the range of the interval is 0 to 60", ShadowToast.getTextOfLatestToast());

		// Exactly three toasts, so none of the saves reached "save success".
		assertEquals(3, ShadowToast.shownToastCount());
		// No key was written by any rejected save.
		assertTrue(prefs(activity).getAll().isEmpty());
	}

	@Test
	public void backFinishesTheScreen() {
		ReminderActivity activity = open();
		clickButton(activity, "Back");
		assertTrue(activity.isFinishing());
	}
}
