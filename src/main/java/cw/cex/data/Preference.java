package cw.cex.data;

import android.content.Context;
import android.content.SharedPreferences;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.GlobalConfig;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.KeyValuePair;

/**
 * IPreference kept in the user's own SharedPreferences file. String values stay Strings; byte,
 * short and int values are kept as int; other numbers as their text. It also stores the director's
 * session id once the director is logged in.
 */
public class Preference implements IPreference, IConnectionDirectorListener
{
	public static final String KEY_SESSION_ID = "main_sessionID";

	private final String mName;

	public Preference(String name)
	{
		mName = name == null ? "" : name;
	}

	private SharedPreferences prefs()
	{
		Context c = ((GlobalConfig) CEXContext.getGlobalConfig()).getContext();
		if (c == null)
			return null;
		return c.getSharedPreferences("cex_pref_" + mName.replace('/', '_'), Context.MODE_PRIVATE);
	}

	/** Makes sure the store's file exists. */
	public void createStore()
	{
		SharedPreferences sp = prefs();
		if (sp != null)
			sp.edit().commit(); // writes the file when it is missing
	}

	@Override
	public KeyValuePair getPreference(String key)
	{
		KeyValuePair kvp = new KeyValuePair();
		kvp.setKey(key);
		SharedPreferences sp = prefs();
		if (sp == null || key == null)
			return kvp;
		Object value = sp.getAll().get(key);
		if (value instanceof Integer)
			kvp.setValue(((Integer) value).intValue());
		else if (value != null)
			kvp.setValue(String.valueOf(value));
		return kvp;
	}

	@Override
	public void setPreference(KeyValuePair kvp)
	{
		String key = kvp == null ? null : kvp.getKey((String) null);
		SharedPreferences sp = prefs();
		if (key == null || sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		switch (kvp.getValueType())
		{
		case KeyValuePair.TYPE_NONE:
			editor.remove(key);
			break;
		case KeyValuePair.TYPE_BYTE:
		case KeyValuePair.TYPE_SHORT:
		case KeyValuePair.TYPE_INT:
			editor.putInt(key, kvp.getValue(0));
			break;
		default:
			editor.putString(key, kvp.getValue());
			break;
		}
		editor.commit();
	}

	@Override
	public void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState)
	{
		if (newState == 2)
			setPreference(new KeyValuePair(KEY_SESSION_ID, String.valueOf(director.getSessionID())));
	}

	@Override
	public void OnReceivedServerMessage(IConnectionDirector director, String message, int type)
	{
	}
}
