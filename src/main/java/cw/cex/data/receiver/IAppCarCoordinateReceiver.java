package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the car's current position.
 */
public interface IAppCarCoordinateReceiver
{
	void OnReceivedAppCarCoordinate(TransferableData data);
}
