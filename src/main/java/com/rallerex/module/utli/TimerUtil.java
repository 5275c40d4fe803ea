/*
 * Shows a loading dialog and runs a 30-second countdown that ends in a timeout toast unless stop()
 * came first. start() makes a daemon Timer whose task fires every 1000 ms and posts message 1 to
 * the Handler. The Handler runs on the thread that created it, so the countdown field and the
 * dialog are only touched there, not on the timer thread. stop() clears is_start and dismisses the
 * dialog; the countdown still runs to zero, but then it skips the dialog and toast.
 */
package com.rallerex.module.utli;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelberix.cex.telenor.R;
import com.rallerex.module.dialog.WaitDialog;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtil
{
	private int time = 30;
	private Timer timer;
	private TimerTask task;
	private Context context;
	private WaitDialog waitDialog;
	private boolean is_start = true;

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// The first tick comes at once and takes time from 30 to 29, so time hits 0 on the
				// 30th tick and the 31st tick, about 30 s after start(), ends the countdown.
				if (time == 0)
				{
					if (task != null)
					{
						task.cancel();
						task = null;
					}

					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}

					if (is_start)
					{
						waitDialog.dismiss();
						Util.toastInfo(context, context.getResources().getString(R.string.request_timeout));
					}
				} else
				{
					time--;
				}
				break;
			}
		}
	};

	public TimerUtil(Context context)
	{
		this.context = context;
	}

	private void runTask()
	{
		time = 30;
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
	}

	public void start()
	{
		is_start = true;
		// An earlier countdown, still running after stop(), is cancelled, or it would tick on.
		if (timer != null)
		{
			timer.cancel();
		}
		timer = null;
		timer = new Timer(true);
		runTask();
		timer.schedule(task, 0, 1000);

		waitDialog = new WaitDialog(context, context.getResources().getString(R.string.loading));
		if (!waitDialog.isShowing())
		{
			waitDialog.show();
		}
	}

	/**
	 * Must follow start(), because waitDialog is first assigned there.
	 */
	public void stop()
	{
		is_start = false;
		this.waitDialog.dismiss();
	}
}
