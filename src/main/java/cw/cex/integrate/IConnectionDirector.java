package cw.cex.integrate;

import cw.cex.data.IChangePasswordReceiver;
import cw.cex.data.receiver.IAlarmReceiver;
import cw.cex.data.receiver.ISetParameterReceiver;
import cw.cex.data.receiver.IUserRegisterReceiver;

/**
 * One user's connection to the CEX server. States: 1 idle, 2 logged in, 3/5 login failed,
 * 4 connect error or connection lost, 7 stopped, 8 logged in elsewhere, 9 refused with a code.
 */
public interface IConnectionDirector
{
	/** Connects and logs in; returns at once. */
	void start();

	void stop();

	/** 0 login, 1 anonymous session. */
	void setStartType(int type);

	void setUserName(String userName);

	/** The password as MD5 hex. */
	void setPassword(String password);

	void setSessionID(int sessionID);

	int getSessionID();

	void setServerAddress(String host, int port);

	void addConnectionDirectorListener(IConnectionDirectorListener listener);

	void removeConnectionDirectorListener(IConnectionDirectorListener listener);

	/** Resets the director to state 1. */
	void createConnectionDirector();

	/** Drops the pending receivers and the listeners. */
	void deleteConnectionDirector();

	int getConnectionState();

	short getLoginFailedCode();

	boolean getNotifyMsgSwitch(int bit);

	void setNotifyMsgSwitch(int bit, boolean on);

	float getFuelCorrectionFactor();

	float getMileageCorrectionFactor();

	boolean requestServerChangePassword(IChangePasswordReceiver receiver, String oldPassword,
			String newPassword);

	boolean requestUserRegister(IUserRegisterReceiver receiver, String deviceId, String iccid);

	boolean requestServerSetParameter(ISetParameterReceiver receiver, KeyValuePair[] params);

	void addAlarmReceiver(IAlarmReceiver receiver);

	void removeAlarmReceiver(IAlarmReceiver receiver);
}
