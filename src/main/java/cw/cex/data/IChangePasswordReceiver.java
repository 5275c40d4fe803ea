package cw.cex.data;

/**
 * Result of a password change: 0 done, 1 old password wrong, other values failed.
 */
public interface IChangePasswordReceiver
{
	void OnChangePasswordResponse(int state);
}
