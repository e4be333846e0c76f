/*
 * Checks ParserHelper's packet builders and its record parser against known bytes. Each packet
 * checked here is 20 bytes, with 0xAA in byte 0, a command in byte 1 and a checksum in byte 19
 * over bytes 0 to 18. The settings tests first seed preferences under Global.KEY_DEMO, then read
 * single fields out of the packet. The parser test builds a record by hand and compares the full
 * text it produces.
 */
package com.example.wb013demo.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.example.wb013demo.ReminderActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Unsigned sum of bytes 0 to 18, modulo 256; for the data request with label 5 this is (0xAA +
	 * 0xA1 + 5) % 256 = 336 % 256 = 80.
	 */
	private static int checksum(byte[] packet) {
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += packet[i] & 0xFF;
		}
		return sum % 256;
	}

	@Test
	public void requestBLEAllDataPlacesTheSavedSettings() {
		context.getSharedPreferences(Global.KEY_DEMO, Context.MODE_PRIVATE).edit()
				.putInt("GOAL_HEIGHT", 190)
				.putInt("GOAL_STEP", 12000)
				.putInt("ALARM_STATE", Global.TYPE_ALARM_ON)
				.putString("ALARM_REPEAT", "01000001")
				.putInt("ALARM_HOUR", 6)
				.putInt("ALARM_MINUTE", 45)
				.putInt("ALARM_PERIOD", 20)
				.putInt(ReminderActivity.REMINDER_STATE, Global.TYPE_ALARM_ON)
				.putString(ReminderActivity.REMINDER_REPEAT, "00010001")
				.putInt(ReminderActivity.REMINDER_HOUR_BEGIN, 9)
				.putInt(ReminderActivity.REMINDER_HOUR_END, 18)
				.putInt(ReminderActivity.REMINDER_INTERVAL, 45)
				.commit();

		// TYPE_CLEAR puts 1 in byte 1, while TYPE_COMMUNICATE in the next test puts 0.
		byte[] packet = ParserHelper.requestBLEAllData(context, Global.TYPE_CLEAR);
		Calendar now = Calendar.getInstance();

		assertEquals(0xAA, packet[0] & 0xFF);
		assertEquals(1, packet[1]);
		assertEquals(now.get(Calendar.YEAR) - 2000, packet[2]);
		assertEquals(now.get(Calendar.MONTH) + 1, packet[3]);
		// Height 190 is above 127, so the signed byte is read back unsigned.
		assertEquals(190, packet[7] & 0xFF);
		assertEquals(Global.DEFAULT_WEIGHT, packet[8]);
		// Byte 9 is the step length for height 190, the 180 to 194 bracket's 75 cm; byte 10 is the
		// alarm days, where 01000001 in binary gives 65.
		assertEquals(75, packet[9]);
		assertEquals(65, packet[10]);
		assertEquals(6, packet[11]);
		assertEquals(45, packet[12]);
		assertEquals(20, packet[13]);
		// Bytes 14 to 17 are the reminder: days 00010001 gives 17, then begin 9, end 18 and
		// interval 45.
		assertEquals(17, packet[14]);
		assertEquals(9, packet[15]);
		assertEquals(18, packet[16]);
		assertEquals(45, packet[17]);
		// 12000 steps of 75 cm make 9 km, sent in tenths.
		assertEquals(90, packet[18]);
		assertEquals(checksum(packet), packet[19] & 0xFF);
	}

	@Test
	public void requestBLEAllDataWithNothingSavedSendsTheDefaultsAndNoReminderDays() {
		context.getSharedPreferences(Global.KEY_DEMO, Context.MODE_PRIVATE).edit()
				.putString(ReminderActivity.REMINDER_REPEAT, "01111111")
				.commit();

		byte[] packet = ParserHelper.requestBLEAllData(context, Global.TYPE_COMMUNICATE);

		// Only the repeat string is saved and the reminder state is left unset, so byte 14 is 0
		// even though 01111111 is saved; the days are sent only while the reminder is on.
		assertEquals(0, packet[1]);
		// Default height 175 falls in the 165 to 179 bracket, giving the 65 cm step length in byte
		// 9.
		assertEquals(175, packet[7] & 0xFF);
		assertEquals(65, packet[9]);
		assertEquals(0, packet[10]);
		assertEquals(0, packet[14]);
		assertEquals(7, packet[15]);
		assertEquals(23, packet[16]);
		assertEquals(30, packet[17]);
		assertEquals(65, packet[18]);
		assertEquals(checksum(packet), packet[19] & 0xFF);
	}

	@Test
	public void requestBLE20MinDataCarriesTheHourLabel() {
		// A data request is the 0xAA header, command 0xA1, the hour label in byte 2, zeros and the
		// checksum; nothing in it depends on preferences.
		byte[] expected = new byte[20];
		expected[0] = (byte) 0xAA;
		expected[1] = (byte) 0xA1;
		expected[2] = 5;
		expected[19] = (byte) ((0xAA + 0xA1 + 5) % 256);

		assertArrayEquals(expected, ParserHelper.requestBLE20MinData(5));
	}

	@Test
	public void setDisplayDataSendsTimeFormatAndUnits() {
		// With nothing saved, bytes 2 and 3 are both 1; saving 24-hour time and metric units turns
		// both to 0.
		byte[] unset = ParserHelper.setDisplayData(context);
		assertEquals(0xD1, unset[1] & 0xFF);
		assertEquals(1, unset[2]);
		assertEquals(1, unset[3]);
		assertEquals(checksum(unset), unset[19] & 0xFF);

		context.getSharedPreferences(Global.KEY_DEMO, Context.MODE_PRIVATE).edit()
				.putInt("DISPLAY_TIME", Global.TYPE_TIME_DISPLAY_24)
				.putInt("DISPLAY_UNIT", Global.TYPE_UNIT_METRIC)
				.commit();
		byte[] metric24 = ParserHelper.setDisplayData(context);
		assertEquals(0, metric24[2]);
		assertEquals(0, metric24[3]);
		assertEquals(checksum(metric24), metric24[19] & 0xFF);
	}

	@Test
	public void parserBLEValueReadsDateStepsCaloriesSleepAndBattery() {
		// Seconds since 2000-01-01 are computed with the same calendar the parser uses, then
		// written low byte first into bytes 8 to 11.
		Calendar when = CalendarHelper.get20000101Datetime();
		long epoch = when.getTimeInMillis();
		when.set(2024, Calendar.MARCH, 5, 14, 20);
		long seconds = (when.getTimeInMillis() - epoch) / 1000;

		byte[] record = new byte[20];
		// Steps 0x2710 = 10000 and calories 0x01C8 = 456, each low byte first, then sleep movement
		// 7 and battery 88.
		record[2] = 0x10;
		record[3] = 0x27;
		record[4] = (byte) 0xC8;
		record[5] = 0x01;
		record[6] = 7;
		record[7] = 88;
		for (int i = 0; i < 4; i++) {
			record[8 + i] = (byte) (seconds >> (8 * i));
		}

		assertEquals("2024-03-05 14:20\nstep:10000\ncalories:456\nsleep movement:7\nbattery:88%\n\n",
				ParserHelper.parserBLEValue(record));
	}

	@Test
	public void calculateStepDistanceAtItsBracketEdges() {
		// Each pair sits on one side of a bracket edge: 144 gives 45, 145 to 164 give 55, 165 to
		// 179 give 65, 180 to 194 give 75 and 195 gives 85.
		int[][] heightToStep = { { 144, 45 }, { 145, 55 }, { 164, 55 }, { 165, 65 }, { 179, 65 },
				{ 180, 75 }, { 194, 75 }, { 195, 85 } };
		for (int[] pair : heightToStep) {
			assertEquals("height " + pair[0], pair[1], ParserHelper.calculateStepDistance(pair[0]));
		}
	}
}
