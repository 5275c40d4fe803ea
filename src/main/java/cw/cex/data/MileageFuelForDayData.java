package cw.cex.data;

/**
 * One track point of a trip.
 */
public class MileageFuelForDayData
{
	private double mLatitude;
	private double mLongitude;
	private byte mDboFlag;
	private String mTime;

	/**
	 * @param dboFlag
	 *            driving event at this point: 0 none, 1 harsh braking, 2 harsh acceleration, 3
	 *            sharp turn, 6 overspeed, -96 fatigue
	 */
	public MileageFuelForDayData(double latitude, double longitude, byte dboFlag, String time)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		mDboFlag = dboFlag;
		mTime = time;
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public byte getDboFlag()
	{
		return mDboFlag;
	}

	public String getTime()
	{
		return mTime;
	}
}
