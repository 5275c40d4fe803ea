package cw.cex.data.receiver;

import cw.cex.logical.TransferableData;

/**
 * Receives the daily mileage and fuel data, one call per chunk.
 */
public interface IMileageAndFuelMonthReceiver
{
	void OnReceivedMileageAndFuelMonth(TransferableData data);

	/** Progress in percent. */
	void OnReceivedMileageAndFuelMonthPer(int progressValue);
}
