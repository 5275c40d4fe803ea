package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the trip records, one call per chunk.
 */
public interface ITripRecordReceiver
{
	void onReceivedTripRecord(TransferableData data);
}
