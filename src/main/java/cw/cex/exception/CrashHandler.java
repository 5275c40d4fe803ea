package cw.cex.exception;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file in the app's files folder, then hands
 * the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static CrashHandler sInstance = null;

	private Context mContext = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;

	private CrashHandler()
	{
	}

	public static synchronized CrashHandler getInstance()
	{
		if (sInstance == null)
			sInstance = new CrashHandler();
		return sInstance;
	}

	/** Installs this handler as the default one. */
	public synchronized void init(Context context)
	{
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this)
		{
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			File file = new File(mContext.getFilesDir(), "crash-" + time + ".log");
			PrintWriter out = new PrintWriter(new FileWriter(file));
			try
			{
				out.println("thread: " + thread.getName());
				ex.printStackTrace(out);
			} finally
			{
				out.close();
			}
		} catch (Exception e)
		{
			Log.e("CrashHandler", "cannot write the crash log", e);
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
