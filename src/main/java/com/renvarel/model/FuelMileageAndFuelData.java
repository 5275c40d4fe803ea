/*
 * Data for one date of fuel and mileage figures: a speed/fuel pair list, a speed/time pair list, a
 * counter bean, a grade, a minute count and the mileage, fuel and average fuel as strings. The
 * FuelDetial list classes read these through a map keyed by date. FuelDetialLC reads mileage,
 * FuelDetialHYL reads fuel, FuelDetialJSPF reads grade, and FuelDetialJSSC reads time, both raw
 * and through getTimeStr, to build one row per day.
 */
package com.renvarel.model;

import cw.cex.data.MFSpeedFuelPairData;

import java.util.ArrayList;

public class FuelMileageAndFuelData {

	
	

	private ArrayList<MFSpeedFuelPairData> mSFlist = null;
	private String                 mDate = null;
	private ArrayList<FuelMFSpeedTimePairData> mSTlist = null;
	private FuelMFdboData         mDbo = null;
	/**
	 * -2 is the grade until setGrade is called, and FuelDetialJSPF shows it as it stands.
	 */
	private int grade          = -2;
	/**
	 * getTimeStr reads this as minutes, splitting it by 60 into hours and minutes.
	 */
	private int time;
	private String mileage;
	private String fuel;
	private String avFuel;
	
	
	public FuelMileageAndFuelData() {
		mDate = "";
		mSFlist = new ArrayList<MFSpeedFuelPairData>();
		mSTlist = new ArrayList<FuelMFSpeedTimePairData>();
		mDbo = new FuelMFdboData();
	}
	/**
	 * This constructor leaves mSFlist null, so getmSFlist returns null unless setmSFlist is called
	 * first.
	 */
	public FuelMileageAndFuelData(String oDate) {
		mDate = oDate;
		mSTlist = new ArrayList<FuelMFSpeedTimePairData>();
		mDbo = new FuelMFdboData();
	}
	
	/**
	 * Stores the given lists and bean by reference, so later changes the caller makes to them are
	 * seen here.
	 */
	public FuelMileageAndFuelData(String oDate, ArrayList<FuelMFSpeedTimePairData> STlist, ArrayList<MFSpeedFuelPairData> SFlist, FuelMFdboData oDbo) {
		mDate = oDate;
		mSTlist = STlist;
		mSFlist = SFlist;
		mDbo    = oDbo;
	}
	
	public ArrayList<MFSpeedFuelPairData> getmSFlist() {
		return mSFlist;
	}
	public void setmSFlist(ArrayList<MFSpeedFuelPairData> mSFlist) {
		this.mSFlist = mSFlist;
	}
	public int getGrade() {
		return grade;
	}
	public void setGrade(int grade) {
		this.grade = grade;
	}
	public String getmDate() {
		return mDate;
	}
	public void setmDate(String mDate) {
		this.mDate = mDate;
	}
	public ArrayList<FuelMFSpeedTimePairData> getmSTlist() {
		return mSTlist;
	}
	public void setmSTlist(ArrayList<FuelMFSpeedTimePairData> mSTlist) {
		this.mSTlist = mSTlist;
	}
	public FuelMFdboData getmDbo() {
		return mDbo;
	}
	public void setmDbo(FuelMFdboData mDbo) {
		this.mDbo = mDbo;
	} 
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public String getMileage() {
		return mileage;
	}
	public void setMileage(String mileage) {
		this.mileage = mileage;
	}
	public String getFuel() {
		return fuel;
	}
	public void setFuel(String fuel) {
		this.fuel = fuel;
	}
	public String getAvFuel() {
		return avFuel;
	}
	public void setAvFuel(String avFuel) {
		this.avFuel = avFuel;
	}
	/**
	 * Returns "" when time is 0 or negative. Above 60 it gives hour:minute, e.g. 135 gives "2:15".
	 * Up to 60 it gives "00:" plus the minutes, e.g. 45 gives "00:45". Minutes take two digits:
	 * 65 gives "1:05" and 5 gives "00:05".
	 */
	public String getTimeStr(){
		String timeStr="";
		if(this.time>0){
			// Exactly 60 takes the else branch and gives "00:60" rather than "1:00".
			if(this.time>60){
				int hour=this.time/60;
				int min=this.time%60;
				timeStr = hour+":"+(min<10?"0":"")+min;
			}else{
				timeStr="00:"+(time<10?"0":"")+time;
			}
		}
		return timeStr;
	}
}
