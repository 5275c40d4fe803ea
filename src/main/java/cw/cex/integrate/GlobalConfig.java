/*
 * Persists the application-wide settings in one private SharedPreferences file, and each write is
 * committed synchronously. Server addresses fall back to a properties resource that is read on
 * first need. Ports prefer a stored int over the parsed default. The user list is one
 * newline-separated string, and each name has its own auto-login flag stored under a key built
 * from it. Every accessor goes through prefs(), which yields null until setContext has stored a
 * context.
 */
package cw.cex.integrate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.pelberix.cex.telenor.R;

import cw.cex.data.Preference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IGlobalConfig kept in SharedPreferences. The server defaults come from res/raw/default_config
 * until a value is stored. Before a context is given, getters return empty values and setters do
 * nothing.
 */
public class GlobalConfig implements IGlobalConfig
{
	private static final String FILE = "cex_global_config";
	private static final String KEY_SERVER_IP = "server_ip";
	private static final String KEY_SERVER_PORT = "server_port";
	private static final String KEY_TEST_SERVER_IP = "test_server_ip";
	private static final String KEY_TEST_SERVER_PORT = "test_server_port";
	private static final String KEY_TEST_SERVER = "test_server";
	private static final String KEY_USERS = "users";
	private static final String KEY_AUTO_LOGIN = "auto_login.";
	private static final String KEY_DEFAULT_DEVICE = "default_device";
	private static final String KEY_DEFAULT_CEX_NUMBER = "default_cex_number";
	private static final String KEY_EXIT_STATE = "exit_state";

	/**
	 * Volatile so a context set on one thread is seen by getters running on others.
	 */
	private volatile Context mContext = null;
	/**
	 * Loaded lazily by getDefault; stays null until a context exists.
	 */
	private Properties mDefaults = null;
	private final List<IGlobalConfigListener> mListeners = new CopyOnWriteArrayList<IGlobalConfigListener>();

	@Override
	public void Initialize(Context context)
	{
		setContext(context);
	}

	@Override
	public void setContext(Context context)
	{
		if (context == null)
			return;
		Context app = context.getApplicationContext();
		// Keeps the application context when there is one, so the config does not hold on to a
		// shorter-lived activity or service.
		mContext = app != null ? app : context;
	}

	/** The application context, or null before Initialize. */
	public Context getContext()
	{
		return mContext;
	}

	private SharedPreferences prefs()
	{
		// Read once into a local so the null check and the use see the same context.
		Context c = mContext;
		return c == null ? null : c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** The value from res/raw/default_config, or "". */
	private synchronized String getDefault(String key)
	{
		// Loads at most once after a context exists: a missing or unreadable resource still leaves
		// an empty Properties here, so later calls return "" instead of trying again.
		if (mDefaults == null && mContext != null)
		{
			Properties p = new Properties();
			try
			{
				InputStream in = mContext.getResources().openRawResource(R.raw.default_config);
				try
				{
					p.load(in);
				} finally
				{
					in.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			mDefaults = p;
		}
		// Values are trimmed, so "host " in the resource yields "host".
		return mDefaults == null ? "" : mDefaults.getProperty(key, "").trim();
	}

	private String getString(String key, String def)
	{
		SharedPreferences sp = prefs();
		// A stored value, even an empty one, wins over the default.
		return sp == null ? def : sp.getString(key, def);
	}

	private void putString(String key, String value)
	{
		SharedPreferences sp = prefs();
		if (sp != null)
			sp.edit().putString(key, value).commit();
	}

	private int getPort(String key)
	{
		SharedPreferences sp = prefs();
		if (sp == null)
			return 0;
		// A stored port wins even when it is 0; otherwise the resource value is parsed, e.g.
		// "9000" gives 9000, and a missing or non-numeric value gives 0.
		if (sp.contains(key))
			return sp.getInt(key, 0);
		try
		{
			return Integer.parseInt(getDefault(key));
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private void putInt(String key, int value)
	{
		SharedPreferences sp = prefs();
		if (sp != null)
			sp.edit().putInt(key, value).commit();
	}

	@Override
	public String getServerIP()
	{
		return getString(KEY_SERVER_IP, getDefault(KEY_SERVER_IP));
	}

	@Override
	public void setServerIP(String ip)
	{
		putString(KEY_SERVER_IP, ip);
	}

	@Override
	public int getServerPort()
	{
		return getPort(KEY_SERVER_PORT);
	}

	@Override
	public void setServerPort(int port)
	{
		putInt(KEY_SERVER_PORT, port);
	}

	@Override
	public String getTestServerIP()
	{
		return getString(KEY_TEST_SERVER_IP, getDefault(KEY_TEST_SERVER_IP));
	}

	@Override
	public void setTestServerIP(String ip)
	{
		putString(KEY_TEST_SERVER_IP, ip);
	}

	@Override
	public int getTestServerPort()
	{
		return getPort(KEY_TEST_SERVER_PORT);
	}

	@Override
	public void setTestServerPort(int port)
	{
		putInt(KEY_TEST_SERVER_PORT, port);
	}

	@Override
	public boolean isTestServer()
	{
		SharedPreferences sp = prefs();
		return sp != null && sp.getBoolean(KEY_TEST_SERVER, false);
	}

	@Override
	public void setTestServer(boolean test)
	{
		SharedPreferences sp = prefs();
		if (sp != null)
			sp.edit().putBoolean(KEY_TEST_SERVER, test).commit();
	}

	@Override
	public String getAppVersionName()
	{
		Context c = mContext;
		if (c == null)
			return "";
		try
		{
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e)
		{
			return "";
		}
	}

	/** The saved user names, in the order they were added. */
	private List<String> users()
	{
		List<String> list = new ArrayList<String>();
		// Stored as names each followed by a newline, e.g. "a\nb\n"; the length check drops the
		// single empty piece that an empty store splits into.
		for (String name : getString(KEY_USERS, "").split("\n"))
		{
			if (name.length() > 0)
				list.add(name);
		}
		return list;
	}

	@Override
	public synchronized boolean addDeviceUserName(String name, int autoLogin, int flag, String extra)
	{
		SharedPreferences sp = prefs();
		// A newline inside a name would split it into two users when read back, so such names are
		// refused, as are empty names and any call before a context exists.
		if (sp == null || name == null || name.length() == 0 || name.indexOf('\n') >= 0)
			return false;
		List<String> list = users();
		// An existing name keeps its place; only its auto-login flag is overwritten.
		if (!list.contains(name))
			list.add(name);
		StringBuilder sb = new StringBuilder();
		for (String n : list)
			sb.append(n).append('\n');
		// The list and the flag go in one commit, whose success is the return value.
		return sp.edit().putString(KEY_USERS, sb.toString())
				.putInt(KEY_AUTO_LOGIN + name, autoLogin).commit();
	}

	@Override
	public void setAuto_Login(String name, int autoLogin)
	{
		// Flags are only written for names already in the list.
		if (name != null && users().contains(name))
			putInt(KEY_AUTO_LOGIN + name, autoLogin);
	}

	@Override
	public List<String> getAutoLoginUsers()
	{
		List<String> list = new ArrayList<String>();
		SharedPreferences sp = prefs();
		if (sp == null)
			return list;
		for (String name : users())
		{
			// A user without a stored flag counts as off.
			if (sp.getInt(KEY_AUTO_LOGIN + name, 0) != 0)
				list.add(name);
		}
		return list;
	}

	@Override
	public List<Users> getAllUsersList()
	{
		List<Users> list = new ArrayList<Users>();
		for (String name : users())
			list.add(new Users(name));
		return list;
	}

	@Override
	public String[] getAllDeviceUserName()
	{
		List<String> list = users();
		return list.toArray(new String[list.size()]);
	}

	/**
	 * The cast holds because CEXContext only ever stores Preference instances.
	 */
	@Override
	public void createAllFilesForDirector(String name)
	{
		((Preference) CEXContext.getPreference(name)).createStore();
	}

	@Override
	public void setDefaultDevice(String name)
	{
		putString(KEY_DEFAULT_DEVICE, name);
	}

	@Override
	public String getDefaultDeviceUserName()
	{
		String name = getString(KEY_DEFAULT_DEVICE, "");
		// Guards against a null coming back from getString, so callers always get a string.
		return name == null ? "" : name;
	}

	@Override
	public void setDefaultCexNumber(String number)
	{
		putString(KEY_DEFAULT_CEX_NUMBER, number);
	}

	@Override
	public String getDefaultCexNumber()
	{
		String number = getString(KEY_DEFAULT_CEX_NUMBER, "");
		return number == null ? "" : number;
	}

	@Override
	public void setExitState(boolean exit)
	{
		SharedPreferences sp = prefs();
		if (sp != null)
			sp.edit().putBoolean(KEY_EXIT_STATE, exit).commit();
	}

	@Override
	public void addIGlobalConfigListener(IGlobalConfigListener listener)
	{
		// Duplicates are ignored; the copy-on-write list can be iterated while listeners are added
		// or removed.
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	@Override
	public void removeIGlobalConfigListener(IGlobalConfigListener listener)
	{
		mListeners.remove(listener);
	}
}
