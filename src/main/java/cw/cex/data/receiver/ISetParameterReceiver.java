package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the result of saving vehicle parameters.
 */
public interface ISetParameterReceiver
{
	void onReceivedSetParameter(TransferableData data);
}
