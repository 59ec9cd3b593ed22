/*
 * Converts Dates to and from compact ISO 8601 text in the default time zone: yyyyMMdd for a date,
 * HH:mm:ss for a time, or both joined by T. The what argument is a bit mask in which DATE_TIME
 * equals DATE|TIME, so both methods test its bits to choose which parts to write or read.
 */
package org.tallatec.xmlrpc;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date<-->String converter
 *
 */
public class KDateConverter
{
	public static final int DATE = 1;
	public static final int TIME = 2;
	public static final int DATE_TIME = 3;

	public static final boolean debugOn = false;

	/**
	 * Only n from 0 to 99 gives two digits, e.g. 7 becomes "07".
	 */
	protected static void twoDigit(StringBuffer b, int n)
	{
		b.append((char) ('0' + n / 10));
		b.append((char) ('0' + n % 10));
	}

	public static String dateToIso8601String(Date date, int what)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		c.setTime(date);
		int size;
		switch(what)
		{
			case DATE:
			case TIME:
				size = "YYYYMMdd".length();
				break;
			default:
			case DATE_TIME:
				size = "YYYYMMddThh:mm:ss".length();
		}
		StringBuffer b = new StringBuffer(size);
		if((what & DATE) != 0)
		{
			int y = c.get(Calendar.YEAR);
			// The year is written as two pairs, e.g. 2024 gives "20" then "24".
			twoDigit(b, y / 100);
			twoDigit(b, y % 100);
			twoDigit(b, c.get(Calendar.MONTH) + 1);
			twoDigit(b, c.get(Calendar.DAY_OF_MONTH));
			if(what == DATE_TIME) {
			b.append("T");
			}
		}
		if((what & TIME) != 0)
		{
			twoDigit(b, c.get(Calendar.HOUR_OF_DAY));
			b.append(':');
			twoDigit(b, c.get(Calendar.MINUTE));
			b.append(':');
			twoDigit(b, c.get(Calendar.SECOND));
		}
		return b.toString();
	}

	public static Date stringToDate(String dateStr, int what)
	{
		Calendar c = Calendar.getInstance();
		String s = null;
		if(what != DATE_TIME)
		{
			// For a single part, the missing fields come from the epoch in local time instead of
			// the current time.
			c.setTime(new Date(0));
		}
		if((what & DATE) != 0)
		{
			c.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(4, 6)) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr.substring(6, 8)));
		}
		switch(what)
		{
			case DATE_TIME:
				// Index 8 holds the 'T', so "20240131T08:05:09" yields "08:05:09".
				s = dateStr.substring(9);
				break;
			case TIME:
				s = dateStr;
				break;
			default:
				return c.getTime();
		}
		// The fixed offsets 0, 3 and 6 step over the colons.
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(s.substring(3, 5)));
		c.set(Calendar.SECOND, Integer.parseInt(s.substring(6, 8)));
		return c.getTime();
	}
}
