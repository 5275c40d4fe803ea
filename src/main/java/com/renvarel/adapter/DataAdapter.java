/*
 * Sums per-band values from two kinds of speed-keyed records into two static int arrays and
 * returns each array as display strings. setSpeedValue adds each record's time into one of ten
 * slots and setFuleValue adds each record's getMid() into one of thirteen slots, matching the
 * record's speed exactly against fixed band constants. Both methods zero their array first. Unless
 * the unit read at class load is METRUC, they then pass every total through a conversion in Utils
 * before formatting. getSpeedValue hands back the live speed array, so it reflects whichever
 * setSpeedValue call ran last.
 */
package com.renvarel.adapter;

import android.util.Log;

import com.renvarel.model.FuelMFSpeedTimePairData;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;

import cw.cex.data.MFSpeedFuelPairData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Buckets time per speed band and fuel per speed band into fixed arrays. The arrays are static and
 * shared by every caller; each call starts them from zero.
 */
public class DataAdapter {
	/**
	 * Ten speed bands mapped to slots 0 to 9 in order. A record counts only when its speed equals
	 * one of them exactly; for example speed 30 hits no case and is dropped.
	 */
	private static final short speedMetruc1 = 5;
	private static final short speedMetruc2 = 20;
	private static final short speedMetruc3 = 40;
	private static final short speedMetruc4 = 60;
	private static final short speedMetruc5 = 80;
	private static final short speedMetruc6 = 100;
	private static final short speedMetruc7 = 120;
	private static final short speedMetruc8 = 140;
	private static final short speedMetruc9 = 160;
	private static final short speedMetruc10 = 200;

	/**
	 * Twelve fuel bands mapped to slots 0 to 11. fuleValue has 13 slots, so slot 12 is never added
	 * to and its output string is always built from 0.
	 */
	private static final short fuleMetruc1 = 10;
	private static final short fuleMetruc2 = 20;
	private static final short fuleMetruc3 = 30;
	private static final short fuleMetruc4 = 40;
	private static final short fuleMetruc5 = 50;
	private static final short fuleMetruc6 = 60;
	private static final short fuleMetruc7 = 70;
	private static final short fuleMetruc8 = 80;
	private static final short fuleMetruc9 = 90;
	private static final short fuleMetruc10 = 100;
	private static final short fuleMetruc11 = 110;
	private static final short fuleMetruc12 = 120;

	/**
	 * Shared by every instance and every call; setSpeedValue and setFuleValue overwrite these
	 * arrays in place rather than allocating new ones.
	 */
	private static int[] speedValue = new int[10];
	private static int[] fuleValue = new int[13];

	/**
	 * Returns the array itself, so a later setSpeedValue call changes the values a caller already
	 * holds.
	 */
	public int[] getSpeedValue() {
		return speedValue;
	}

	/**
	 * Evaluated once when the class is initialised, so a unit change made afterwards does not
	 * switch the formatting; any unit other than METRUC takes the conversion path.
	 */
	private static boolean isMetruc = SApplication.getInstance().getUnit()
			.equals(Unit.METRUC);

	/**
	 * Adds each entry's time to the slot whose band equals its speed and returns the totals as
	 * strings. The array is cleared first, so only this call's entries count. For example,
	 * entries (20, 3) and (20, 5) give slot 1 the value 8.
	 */
	public static String[] setSpeedValue(
			ArrayList<FuelMFSpeedTimePairData> speedValuesDatas) {
		Arrays.fill(speedValue, 0);
		int speedLen = speedValuesDatas.size();
		String[] speedData = new String[speedValue.length];
		for (int i = 0; i < speedLen; i++) {
			// Each case label is a short constant, so the switch compares the raw speed with no
			// rounding into a range.
			short speedValueTmp = speedValuesDatas.get(i).getSpeed();
			switch (speedValueTmp) {
			case speedMetruc1:
				speedValue[0] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc2:
				speedValue[1] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc3:
				speedValue[2] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc4:
				speedValue[3] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc5:
				speedValue[4] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc6:
				speedValue[5] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc7:
				speedValue[6] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc8:
				speedValue[7] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc9:
				speedValue[8] += speedValuesDatas.get(i).getTime();
				break;
			case speedMetruc10:
				speedValue[9] += speedValuesDatas.get(i).getTime();
				break;
			default:
				break;
			}
		}
		// Outside METRUC each slot total goes through Utils.kmhToMileh; in METRUC it is formatted
		// as the plain int, so a slot total of 8 becomes "8".
		if (!isMetruc) {
			for (int i = 0; i < speedValue.length; i++) {
				speedData[i] = Utils.kmhToMileh(speedValue[i]) + "";
			}

		} else {
			for (int i = 0; i < speedValue.length; i++) {
				speedData[i] = speedValue[i] + "";
			}
		}
		return speedData;

	}

	/**
	 * Adds each entry's getMid() to the slot for its speed band, 10 to 120 in steps of 10. The
	 * array is cleared first in the same way.
	 */
	public static String[] setFuleValue(
			ArrayList<MFSpeedFuelPairData> fuelValuesDatas) {
		Arrays.fill(fuleValue, 0);
		int fuelLen = fuelValuesDatas.size();
		String[] fuleData = new String[fuleValue.length];
		for (int i = 0; i < fuelLen; i++) {
			short speedValueTmp = fuelValuesDatas.get(i).getSpeed();
			switch (speedValueTmp) {
			case fuleMetruc1:
				fuleValue[0] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc2:
				fuleValue[1] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc3:
				fuleValue[2] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc4:
				fuleValue[3] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc5:
				fuleValue[4] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc6:
				fuleValue[5] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc7:
				fuleValue[6] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc8:
				fuleValue[7] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc9:
				fuleValue[8] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc10:
				fuleValue[9] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc11:
				fuleValue[10] += fuelValuesDatas.get(i).getMid();
				break;
			case fuleMetruc12:
				fuleValue[11] += fuelValuesDatas.get(i).getMid();
				break;
			default:
				break;
			}
		}
		// Same split as for speed, with Utils.getMPG on the converted path; every slot, including
		// the untouched slot 12, is logged at error level.
		if (!isMetruc) {
			for (int i = 0; i < fuleValue.length; i++) {
				fuleData[i] = Utils.getMPG(fuleValue[i]) + "";
				Log.e("zjs", "140  fuleData[" + i + "]=" + fuleData[i]);
			}

		} else {
			for (int i = 0; i < fuleValue.length; i++) {
				fuleData[i] = fuleValue[i] + "";
				Log.e("zjs", " 145 fuleData[" + i + "]=" + fuleData[i]);
			}
		}
		return fuleData;

	}
}
