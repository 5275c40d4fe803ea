package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of an SMS code check.
 */
public interface IVerifyMSCodeReceiver
{
	void onReceivedVerifySMSCode(TransferableData data);
}
