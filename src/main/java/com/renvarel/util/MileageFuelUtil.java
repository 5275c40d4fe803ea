package com.renvarel.util;

import com.renvarel.model.FuelMFSpeedTimePairData;
import com.renvarel.model.FuelMileageAndFuelData;

import java.util.List;

/**
 * Helpers for the daily mileage and fuel statistics.
 */
public class MileageFuelUtil {

    public MileageFuelUtil() {
    }

    /**
     * A day's total driving time in minutes: the sum of its speed/time pairs. 0 for a day
     * without pairs.
     */
    public static double getCountTime(FuelMileageAndFuelData day) {
        if (day == null) {
            return 0;
        }
        List<FuelMFSpeedTimePairData> list = day.getmSTlist();
        if (list == null) {
            return 0;
        }
        double total = 0;
        for (FuelMFSpeedTimePairData pair : list) {
            if (pair != null) {
                total += pair.getTime();
            }
        }
        return total;
    }
}
