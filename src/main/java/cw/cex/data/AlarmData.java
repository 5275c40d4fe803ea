package cw.cex.data;

/**
 * One alarm pushed by the server.
 */
public class AlarmData
{
	private int mAlarmType;
	private boolean mAccStatus;
	private String mFixTime;
	private int mPriority = 0;

	/**
	 * @param type
	 *            the alarm type
	 * @param acc
	 *            true when the ACC is on
	 * @param fixTime
	 *            "yyyy-MM-dd HH:mm:ss"
	 */
	public AlarmData(int type, boolean acc, String fixTime)
	{
		mAlarmType = type;
		mAccStatus = acc;
		mFixTime = fixTime;
	}

	public int getAlarmType()
	{
		return mAlarmType;
	}

	public boolean getAccStatus()
	{
		return mAccStatus;
	}

	public String getFixTime()
	{
		return mFixTime;
	}

	public void setPriority(int priority)
	{
		mPriority = priority;
	}
}
