package com.pelberix.cex.telenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric: starts and stops the services and activities
 * that the app asks for, runs the main looper's clock along with real time (replies come from
 * background threads), plays its sounds, and reads the screen. The last live activity is destroyed
 * only by exitStatus(), since the app then ends the process.
 */
public class AppRunner
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<ComponentName, ServiceController<? extends Service>>();
	private int mStartId = 0;
	private long mLastStep = System.nanoTime();
	private final Map<Activity, Object[]> mResultTo = new HashMap<Activity, Object[]>(); // started for result -> {caller, request code}

	/**
	 * Grants the manifest's permissions, as an install does for an app of its target SDK; MediaPlayer.create
	 * plays the app's raw files that are valid audio (WAV), and gives null for the others.
	 */
	public AppRunner()
	{
		ShadowChoreographer.setPaused(true); // frames do not move the clock
		try
		{
			shadowOf(mApp).grantPermissions(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		for (Field f : R.raw.class.getFields())
			try (InputStream in = new BufferedInputStream(mApp.getResources().openRawResource(f.getInt(null))))
			{
				AudioSystem.getAudioInputStream(in);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/"
						+ f.getInt(null)), new ShadowMediaPlayer.MediaInfo(200, 0));
			} catch (Exception e)
			{
				// missing or not audio
			}
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch()
	{
		Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		startActivity(intent, null);
		run(100);
		return top();
	}

	/** Lets the app run for the given real time, the main looper's clock moving with it. */
	public void run(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds, at most 20 s, then lets the screen draw a frame; returns whether it held. */
	public boolean runUntil(Callable<Boolean> condition)
	{
		long end = System.currentTimeMillis() + 20000;
		try
		{
			while (!condition.call())
			{
				if (System.currentTimeMillis() > end)
					return false;
				step();
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		run(40); // two frames at 60 Hz
		return true;
	}

	/** Runs until the top activity is of the class, at most 20 s. */
	public <T extends Activity> T waitFor(final Class<T> cls)
	{
		runUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return cls.isInstance(top());
			}
		});
		if (!cls.isInstance(top()))
			throw new AssertionError("expected " + cls.getSimpleName() + ", at " + screen());
		return cls.cast(top());
	}

	/** Moves the main looper's clock by the real time that passed since the last step, and runs what is due. */
	private void step()
	{
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(now - mLastStep, TimeUnit.NANOSECONDS);
		mLastStep = now;
		dispatch();
		try
		{
			Thread.sleep(10);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void dispatch()
	{
		ShadowApplication app = shadowOf(mApp);
		Intent intent;
		while ((intent = app.getNextStartedService()) != null)
		{
			ServiceController<? extends Service> service = mServices.get(intent.getComponent());
			if (service == null)
			{
				service = Robolectric.buildService(serviceClass(intent), intent).create();
				mServices.put(intent.getComponent(), service);
			}
			service.startCommand(0, ++mStartId);
		}
		while ((intent = app.getNextStoppedService()) != null)
		{
			ServiceController<? extends Service> service = mServices.remove(intent.getComponent());
			if (service != null)
				service.destroy();
		}
		while ((intent = app.getNextStartedActivity()) != null)
		{
			Activity caller = top();
			int code = requestCode(caller, intent);
			startActivity(intent, code >= 0 ? caller : null);
			if (code >= 0)
				mResultTo.put(top(), new Object[] { caller, code });
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(mActivities))
		{
			if (c.get().isFinishing() && live() > 0)
			{
				boolean wasTop = c == mActivities.get(mActivities.size() - 1);
				mActivities.remove(c);
				c.pause().stop().destroy();
				Object[] to = mResultTo.remove(c.get());
				if (to != null && !((Activity) to[0]).isFinishing())
					shadowOf((Activity) to[0]).callOnActivityResult((Integer) to[1], shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				if (wasTop && top() != null)
					controller(top()).restart().resume();
			}
		}
	}

	/**
	 * Destroys the finished activities that are left, as Android does once the last one is gone, and
	 * returns the status that the app asks the process to exit with; fails if it asks for none.
	 */
	public int exitStatus()
	{
		final int[] status = { -1 };
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int code)
			{
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try
		{
			for (ActivityController<? extends Activity> c : mActivities)
				c.pause().stop().destroy();
		} catch (RuntimeException e)
		{
			if (status[0] < 0)
				throw e;
		} finally
		{
			System.setSecurityManager(null);
		}
		mActivities.clear();
		if (status[0] < 0)
			throw new AssertionError("the app did not exit");
		return status[0];
	}

	/** The request code that the caller started the intent with, -1 for none (plain startActivity). */
	private static int requestCode(Activity caller, Intent intent)
	{
		ShadowActivity.IntentForResult r;
		while (caller != null && (r = shadowOf(caller).getNextStartedActivityForResult()) != null)
			if (r.intent == intent)
				return r.requestCode;
		return -1;
	}

	private int live()
	{
		int n = 0;
		for (ActivityController<? extends Activity> c : mActivities)
			if (!c.get().isFinishing())
				n++;
		return n;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Starts the activity; one started for result knows its caller, as getCallingActivity/getCallingPackage tell. */
	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent, Activity caller)
	{
		Class<? extends Activity> cls;
		try
		{
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		Activity previous = top();
		if (previous != null)
			controller(previous).pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		if (caller != null)
		{
			shadowOf(c.get()).setCallingActivity(caller.getComponentName());
			shadowOf(c.get()).setCallingPackage(caller.getPackageName());
		}
		mActivities.add(c.setup());
	}

	private ActivityController<? extends Activity> controller(Activity activity)
	{
		for (ActivityController<? extends Activity> c : mActivities)
			if (c.get() == activity)
				return c;
		return null;
	}

	/** The running service of the class, or null. */
	public <T extends Service> T service(Class<T> cls)
	{
		for (ServiceController<? extends Service> s : mServices.values())
			if (cls.isInstance(s.get()))
				return cls.cast(s.get());
		return null;
	}

	/** The activity in front: the last started one that is not finishing. */
	public Activity top()
	{
		for (int i = mActivities.size() - 1; i >= 0; i--)
			if (!mActivities.get(i).get().isFinishing())
				return mActivities.get(i).get();
		return null;
	}

	/** The screen in front: its activity and the texts that are shown. */
	public String screen()
	{
		Activity top = top();
		if (top == null)
			return "(no activity)";
		StringBuilder sb = new StringBuilder(top.getClass().getName());
		texts(top.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), sb);
	}

	/** Draws the screen in front into a PNG file. */
	public void png(File file) throws IOException
	{
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally
		{
			out.close();
		}
	}
}
