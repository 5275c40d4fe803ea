package cw.cex.data.util;

/**
 * Checks for a newer app version.
 */
public class UpdateChecker
{
	/** Told the result of an update check. */
	public interface IUpdateCheckerListener
	{
		void onUpdateCheckResult(boolean needUpdate, AppVersionInfo verInfo);
	}

	/** A published app version. */
	public static class AppVersionInfo
	{
	}
}
