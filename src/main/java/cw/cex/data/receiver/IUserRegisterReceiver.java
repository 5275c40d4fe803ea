package cw.cex.data.receiver;

/**
 * Receives the result of a device registration.
 */
public interface IUserRegisterReceiver
{
	void onReceivedRegisterResult(int result, String userName, String password);
}
