/*
 * Returns a new Calendar in the default time zone, set to midnight at the start of the year 2000,
 * the base to which ParserHelper adds device seconds.
 */
package com.example.wb013demo.helper;

import java.util.Calendar;

public class CalendarHelper {
	public static Calendar get20000101Datetime(){		
		Calendar cal_ = Calendar.getInstance();
		cal_.set(Calendar.YEAR, 2000);
		cal_.set(Calendar.MONTH, 0);
		cal_.set(Calendar.DATE, 1);
		cal_.set(Calendar.HOUR_OF_DAY, 0);
		cal_.set(Calendar.MINUTE, 0);
		cal_.set(Calendar.SECOND, 0);
		cal_.set(Calendar.MILLISECOND, 0);		
		return cal_;
	}
}
