/*
 * Plain holder for one speed and its max, mid and min fuel figures, all shorts set one at a time;
 * the default constructor leaves each at zero.
 */
package cw.cex.data;

/**
 * Fuel figures measured at one speed.
 */
public class MFSpeedFuelPairData
{
	private short mSpeed;
	private short mMax;
	private short mMid;
	private short mMin;

	public MFSpeedFuelPairData()
	{
	}

	public short getSpeed()
	{
		return mSpeed;
	}

	public void setSpeed(short speed)
	{
		mSpeed = speed;
	}

	public void setMax(short max)
	{
		mMax = max;
	}

	public short getMid()
	{
		return mMid;
	}

	public void setMid(short mid)
	{
		mMid = mid;
	}

	public void setMin(short min)
	{
		mMin = min;
	}
}
