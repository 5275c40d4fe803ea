package cw.cex.data.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Date helpers.
 */
public class DateTools
{
	/**
	 * Every day from "from" to "to", both included, as "yyyy-MM-dd"; an empty array when there is
	 * none or a date does not parse.
	 */
	public static String[] getADays(String from, String to)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		df.setLenient(false);
		List<String> days = new ArrayList<String>();
		try
		{
			Calendar day = Calendar.getInstance();
			day.setTime(df.parse(from.trim()));
			Calendar last = Calendar.getInstance();
			last.setTime(df.parse(to.trim()));
			while (!day.after(last))
			{
				days.add(df.format(day.getTime()));
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		} catch (ParseException e)
		{
			days.clear();
		} catch (NullPointerException e)
		{
			days.clear();
		}
		return days.toArray(new String[days.size()]);
	}
}
