package cw.cex.data;

import cw.cex.logical.TransferableData;

/**
 * Receives the car's fault codes.
 */
public interface IFaultCodeReceiver
{
	void OnReceiverFaultCode(TransferableData data);
}
