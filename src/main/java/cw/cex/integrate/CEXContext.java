/*
 * Hands out shared per-user objects from static maps, so every caller that asks with the same user
 * name gets the same instance. Directors and preferences are created lazily under the class lock
 * and stay in place until deleteConnectionDirector removes a director. The lookups without
 * arguments go through the global config's default CEX number, so until the global config has a
 * context they resolve to the "" entry.
 */
package cw.cex.integrate;

import android.content.Context;

import com.rallerex.module.db.AlarmDao;

import cw.cex.data.AlarmInfoManage;
import cw.cex.data.IAlarmInfoManage;
import cw.cex.data.IPreference;
import cw.cex.data.IStatistics;
import cw.cex.data.Preference;
import cw.cex.data.Statistics;
import cw.cex.logical.ConnectionDirector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry of the library: the global config, one connection director and one preference
 * store per user name (created on demand, a null name is ""), the alarm manager and statistics.
 */
public class CEXContext
{
	private static final GlobalConfig sGlobalConfig = new GlobalConfig();
	/**
	 * Insertion-ordered, so getAllIConnectionDiretor lists directors in the order they were first
	 * requested.
	 */
	private static final Map<String, ConnectionDirector> sDirectors = new LinkedHashMap<String, ConnectionDirector>();
	private static final Map<String, Preference> sPreferences = new HashMap<String, Preference>();
	private static IAlarmInfoManage sAlarmManage = null;
	private static IStatistics sStatistics = null;

	private CEXContext()
	{
	}

	public static IGlobalConfig getGlobalConfig()
	{
		return sGlobalConfig;
	}

	/** The global config's default CEX number, or "". */
	public static String getCurrentCexNumber()
	{
		return sGlobalConfig.getDefaultCexNumber();
	}

	/** The director of the current number. */
	public static IConnectionDirector getConnectionDirector()
	{
		return getConnectionDirector(getCurrentCexNumber());
	}

	public static synchronized IConnectionDirector getConnectionDirector(String cexNumber)
	{
		// Null and "" share one entry.
		String name = cexNumber == null ? "" : cexNumber;
		ConnectionDirector director = sDirectors.get(name);
		if (director == null)
		{
			director = new ConnectionDirector(name);
			sDirectors.put(name, director);
		}
		return director;
	}

	/** Forgets the user's director and closes what it still holds. */
	public static void deleteConnectionDirector(String cexNumber)
	{
		ConnectionDirector director;
		synchronized (CEXContext.class)
		{
			// Only the map removal is locked; exitLib closes the socket and stops the director's
			// thread outside the class lock.
			director = sDirectors.remove(cexNumber == null ? "" : cexNumber);
		}
		if (director != null)
			director.exitLib();
	}

	public static synchronized List<IConnectionDirector> getAllIConnectionDiretor()
	{
		// A copy, so callers can iterate it while other threads add or remove directors.
		return new ArrayList<IConnectionDirector>(sDirectors.values());
	}

	public static synchronized IPreference getPreference(String cexNumber)
	{
		String name = cexNumber == null ? "" : cexNumber;
		Preference pref = sPreferences.get(name);
		if (pref == null)
		{
			pref = new Preference(name);
			sPreferences.put(name, pref);
		}
		return pref;
	}

	public static synchronized IAlarmInfoManage getAlarmManage()
	{
		if (sAlarmManage == null)
			sAlarmManage = new AlarmInfoManage();
		return sAlarmManage;
	}

	public static AlarmDao getAlarmDao(Context context)
	{
		// A new DAO on every call; nothing is cached here.
		return new AlarmDao(context);
	}

	public static synchronized IStatistics getStatistics()
	{
		// Built with whatever default number is current at the first call and kept afterwards,
		// even if the default number changes later.
		if (sStatistics == null)
			sStatistics = new Statistics(getCurrentCexNumber());
		return sStatistics;
	}
}
