package cw.cex.ui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time text helpers.
 */
public class TimeTool
{
	/** Year-month-day, the form the date picker splits on "-". */
	public static String format = "yyyy-MM-dd";
	/** Year-month. */
	public static String format5 = "yyyy-MM";

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** The current time in the pattern. */
	public static String format(String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/**
	 * The date {year, month (1-12), day} in the pattern; missing parts are taken from today.
	 */
	public static String format(String pattern, int[] times)
	{
		Calendar c = Calendar.getInstance();
		if (times != null)
		{
			if (times.length > 0)
				c.set(Calendar.YEAR, times[0]);
			if (times.length > 1)
				c.set(Calendar.MONTH, times[1] - 1);
			if (times.length > 2)
				c.set(Calendar.DAY_OF_MONTH, times[2]);
		}
		return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
	}

	/**
	 * Compares two "yyyy-M-d" dates: 1 when d1 is later, -1 when earlier, 0 when the same day or
	 * a date does not parse.
	 */
	public static int compare_date(String d1, String d2)
	{
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		try
		{
			Date a = df.parse(d1);
			Date b = df.parse(d2);
			return a.after(b) ? 1 : (a.before(b) ? -1 : 0);
		} catch (ParseException e)
		{
			return 0;
		} catch (NullPointerException e)
		{
			return 0;
		}
	}

	/** A UTC "yyyy-MM-dd HH:mm:ss" as local time in the same form; the text itself if it does not parse. */
	public static String UTCToLocalTime(String utc)
	{
		return parseToLocal(utc);
	}

	/** A UTC "yyyy-MM-dd HH:mm:ss" as local time in the same form; the text itself if it does not parse. */
	public static String parseToLocal(String utc)
	{
		if (utc == null)
			return "";
		SimpleDateFormat in = new SimpleDateFormat(DATE_TIME, Locale.US);
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			Date date = in.parse(utc.trim());
			SimpleDateFormat out = new SimpleDateFormat(DATE_TIME, Locale.US);
			out.setTimeZone(TimeZone.getDefault());
			return out.format(date);
		} catch (ParseException e)
		{
			return utc;
		}
	}
}
