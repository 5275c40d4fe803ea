package cw.cex.data;

import java.util.List;

/**
 * Keeps the alarms that wait to be shown and plays their sound.
 */
public interface IAlarmInfoManage
{
	/** The live list of pending alarms. */
	List<AlarmData> getAlarmList();

	/** Adds the alarm, plays the alarm sound and shows the alarm screen. */
	void receivedAlarm(AlarmData alarm);

	void CancelMediaPlayer();

	void resumeMediaplay();
}
