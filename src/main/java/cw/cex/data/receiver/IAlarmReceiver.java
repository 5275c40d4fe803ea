package cw.cex.data.receiver;

import cw.cex.data.AlarmData;

/**
 * Receives the alarms pushed by the server.
 */
public interface IAlarmReceiver
{
	void onReceivedCarAlarm(AlarmData alarm);
}
