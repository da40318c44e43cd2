/*
 * Date helpers shared across the app: a formatter for the server's timestamps that many threads
 * can use, and the countdown splitter that TimeLeftCounter calls.
 */
package com.zalsanix.milan.api.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormatterUtil {

	/**
	 * The server's date time form, e.g. "2013-05-01 18:30:00". The parsers of several AsyncTasks
	 * share it, so parsing and formatting are synchronized.
	 */
	@SuppressWarnings("serial")
	public static final DateFormat DATE_TIME_DB_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {
		// SimpleDateFormat keeps mutable state while it parses and formats, so both entry points
		// lock on this one instance.
		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/**
	 * Hours, minutes and seconds left until endMillis, e.g. {26, 5, 9}. Hours are not wrapped into
	 * days; once the end has passed all three are 0.
	 */
	public static Long[] getTimeLeft(long endMillis) {
		// Integer division drops the fraction, so 1.9 s left counts as 1 s. For example, 93,909 s
		// gives 93909 / 3600 = 26 h, then 309 s remaining, which is 5 min and 9 s.
		long seconds = (endMillis - System.currentTimeMillis()) / 1000;
		if (seconds < 0) {
			seconds = 0;
		}
		return new Long[] { seconds / 3600, (seconds % 3600) / 60, seconds % 60 };
	}
}
