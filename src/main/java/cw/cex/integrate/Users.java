package cw.cex.integrate;

/**
 * One user saved on this device.
 */
public class Users
{
	private String mUserName;

	public Users(String userName)
	{
		mUserName = userName;
	}

	public String getUserName()
	{
		return mUserName;
	}
}
