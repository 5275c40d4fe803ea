package cw.cex.data;

import android.content.Context;

/**
 * Usage statistics hooks of the screens.
 */
public interface IStatistics
{
	void setOnResume(Context activity);

	void setOnPause(Context activity);

	void setOnError(Context activity);

	void reportError(Context activity, String errorInfo);
}
