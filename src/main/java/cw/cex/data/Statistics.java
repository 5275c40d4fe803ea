/*
 * Implements IStatistics, and its four callbacks have empty bodies. The constructor's only work is
 * reading the app version name from the CEXContext global config.
 */
package cw.cex.data;

import android.content.Context;

import cw.cex.integrate.CEXContext;

public class Statistics implements IStatistics
{
	String mAppVersionName = "";

	public Statistics(String cexNumber)
	{
		mAppVersionName = CEXContext.getGlobalConfig().getAppVersionName();
	}

	@Override
	public void setOnResume(Context activity)
	{
	
	}

	@Override
	public void setOnPause(Context activity)
	{

	}

	@Override
	public void setOnError(Context activity)
	{
	}

	@Override
	public void reportError(Context activity, String errorInfo)
	{


	}

}
