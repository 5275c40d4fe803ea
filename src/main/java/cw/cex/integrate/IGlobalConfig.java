package cw.cex.integrate;

import android.content.Context;

import java.util.List;

/**
 * Application-wide settings kept across restarts: the servers, the users of this device and the
 * default user.
 */
public interface IGlobalConfig
{
	/** Keeps the application context; must run before the directors start. */
	void Initialize(Context context);

	void setContext(Context context);

	String getServerIP();

	void setServerIP(String ip);

	int getServerPort();

	void setServerPort(int port);

	String getTestServerIP();

	void setTestServerIP(String ip);

	int getTestServerPort();

	void setTestServerPort(int port);

	boolean isTestServer();

	void setTestServer(boolean test);

	String getAppVersionName();

	/** Adds or updates a user; autoLogin != 0 turns auto-login on. */
	boolean addDeviceUserName(String name, int autoLogin, int flag, String extra);

	void setAuto_Login(String name, int autoLogin);

	/** The users with auto-login on, never null. */
	List<String> getAutoLoginUsers();

	List<Users> getAllUsersList();

	String[] getAllDeviceUserName();

	/** Makes sure the user's own files exist. */
	void createAllFilesForDirector(String name);

	void setDefaultDevice(String name);

	/** "" when no user is saved. */
	String getDefaultDeviceUserName();

	void setDefaultCexNumber(String number);

	String getDefaultCexNumber();

	void setExitState(boolean exit);

	void addIGlobalConfigListener(IGlobalConfigListener listener);

	void removeIGlobalConfigListener(IGlobalConfigListener listener);
}
