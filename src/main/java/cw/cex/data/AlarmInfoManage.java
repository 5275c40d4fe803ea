/*
 * Appends each received alarm to the application-wide pending list, loops one alarm sound and
 * opens the alarm screen. The single MediaPlayer is created lazily by resumeMediaplay and freed by
 * CancelMediaPlayer; both methods are synchronized and are the only code that touches mPlayer.
 */
package cw.cex.data;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.pelberix.cex.telenor.R;
import com.rallerex.module.SApplication;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.GlobalConfig;

import java.util.List;

/**
 * Pending alarms live in the application's alarm list. A received alarm loops the alarm sound
 * until CancelMediaPlayer and opens the alarm screen.
 */
public class AlarmInfoManage implements IAlarmInfoManage
{
	private MediaPlayer mPlayer = null;

	private Context context()
	{
		return ((GlobalConfig) CEXContext.getGlobalConfig()).getContext();
	}

	@Override
	public List<AlarmData> getAlarmList()
	{
		return SApplication.getAlarmList();
	}

	@Override
	public void receivedAlarm(AlarmData alarm)
	{
		getAlarmList().add(alarm);
		resumeMediaplay();
		Context c = context();
		if (c != null)
		{
			Intent intent = new Intent();
			intent.setClassName(c, "cw.cex.ui.AlarmActivity");
			// The context comes from the global config and may not be an activity, so a new task
			// is needed to start the screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}
	}

	@Override
	public synchronized void CancelMediaPlayer()
	{
		if (mPlayer != null)
		{
			try
			{
				// Stop throws in some player states; release still runs after it.
				mPlayer.stop();
			} catch (IllegalStateException e)
			{
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public synchronized void resumeMediaplay()
	{
		if (mPlayer == null)
		{
			Context c = context();
			if (c == null)
				return;
			mPlayer = MediaPlayer.create(c, R.raw.fortify_alarm);
			if (mPlayer == null)
				return;
			mPlayer.setLooping(true);
		}
		// A second alarm keeps the loop running instead of restarting it.
		if (!mPlayer.isPlaying())
			mPlayer.start();
	}
}
