package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of an SMS code request.
 */
public interface IGetSMSCodeReceiver
{
	void onReceivedSMSCode(TransferableData data);
}
