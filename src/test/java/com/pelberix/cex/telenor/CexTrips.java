package com.pelberix.cex.telenor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The trips of the car 860000000000001 (user 0092-3001234567) in the server replacement's data
 * file, summed per local day ("yyyy-MM-dd"; only trips started by now): what the score and fuel
 * screens should show for a day or a month.
 */
public final class CexTrips
{
	public static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public int trips, acc, dec, turn, overspeed, fatigue, minutes;
	public double km, litres;

	/** The day grade by the README's rule; -1 without driving. */
	public int grade()
	{
		return trips == 0 ? -1 : Math.max(0, 100 - 5 * (acc + dec + turn + fatigue) - 2 * overspeed);
	}

	/** Every day with trips. */
	public static Map<String, CexTrips> days() throws IOException
	{
		Map<String, CexTrips> days = new TreeMap<String, CexTrips>();
		for (String line : Files.readAllLines(Paths.get("stubs/cexserver/cex-data.txt"), StandardCharsets.UTF_8))
		{
			String[] w = line.trim().split("\\s+");
			if (!w[0].equals("trip") || !w[1].equals("860000000000001"))
				continue;
			Calendar start = Calendar.getInstance();
			start.add(Calendar.DAY_OF_MONTH, Integer.parseInt(w[2]));
			CexTrips t = new CexTrips();
			double[] last = null;
			int first = -1, end = 0;
			for (int i = 4; i < w.length; i++)
			{
				String[] p = w[i].split("@");
				if (!p[1].contains(","))
				{
					t.acc += p[0].equals("acc") ? 1 : 0;
					t.dec += p[0].equals("dec") ? 1 : 0;
					t.turn += p[0].equals("turn") ? 1 : 0;
					t.overspeed += p[0].equals("overspeed") ? 1 : 0;
					t.fatigue += p[0].equals("fatigue") ? 1 : 0;
					continue;
				}
				String[] hms = (p[0] + ":0").split(":");
				end = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
				first = first < 0 ? end : first;
				String[] ll = p[1].split(",");
				double[] at = { Math.toRadians(Double.parseDouble(ll[0])), Math.toRadians(Double.parseDouble(ll[1])) };
				if (last != null)
					t.km += 2 * 6371.0 * Math.asin(Math.sqrt(Math.pow(Math.sin((at[0] - last[0]) / 2), 2)
							+ Math.cos(last[0]) * Math.cos(at[0]) * Math.pow(Math.sin((at[1] - last[1]) / 2), 2)));
				last = at;
			}
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, first);
			if (start.getTimeInMillis() > System.currentTimeMillis())
				continue;
			String day = DAY.format(start.getTime());
			CexTrips d = days.containsKey(day) ? days.get(day) : new CexTrips();
			days.put(day, d);
			d.trips++;
			d.acc += t.acc;
			d.dec += t.dec;
			d.turn += t.turn;
			d.overspeed += t.overspeed;
			d.fatigue += t.fatigue;
			d.minutes += (end - first) / 60;
			d.km += t.km;
			d.litres += Double.parseDouble(w[3]);
		}
		return days;
	}

	/** The days whose date starts with the prefix ("yyyy-MM" for a month), summed. */
	public static CexTrips sum(String prefix) throws IOException
	{
		CexTrips s = new CexTrips();
		for (Map.Entry<String, CexTrips> e : days().entrySet())
			if (e.getKey().startsWith(prefix))
			{
				CexTrips d = e.getValue();
				s.trips += d.trips;
				s.acc += d.acc;
				s.dec += d.dec;
				s.turn += d.turn;
				s.overspeed += d.overspeed;
				s.fatigue += d.fatigue;
				s.minutes += d.minutes;
				s.km += d.km;
				s.litres += d.litres;
			}
		return s;
	}

	/** The mean of the positive day grades of the month, truncated, as the score screen shows it. */
	public static int meanGrade(String month) throws IOException
	{
		int sum = 0, n = 0;
		for (Map.Entry<String, CexTrips> e : days().entrySet())
			if (e.getKey().startsWith(month) && e.getValue().grade() > 0)
			{
				sum += e.getValue().grade();
				n++;
			}
		return sum / n;
	}

	/** The month of yesterday, which has trips: "yyyy-MM". */
	public static String month()
	{
		return yesterday().substring(0, 7);
	}

	public static String yesterday()
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		return DAY.format(c.getTime());
	}
}
