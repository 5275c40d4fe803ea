package cw.cex.data.receiver;

import cw.cex.data.MileageFuelForDayData;

/**
 * Receives the track points of a trip, one call per package.
 */
public interface IMileageAndFuelDayReceiver
{
	void OnReceivedMileageAndFuelDay(int totalPackage, int nowPackage, MileageFuelForDayData[] data);
}
