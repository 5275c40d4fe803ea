package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of an e-mail registration.
 */
public interface IRequestEmailReceiver
{
	void onReceivedEmailBind(TransferableData data);
}
