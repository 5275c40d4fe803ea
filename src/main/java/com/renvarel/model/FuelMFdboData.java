/*
 * Mutable bean holding a double mileage and eight short counters. Each starts at zero and is read
 * or written only through its own getter and setter, with no checks or links between fields.
 */
package com.renvarel.model;

public class FuelMFdboData {
	private double mileage = 0.0d ;
	/**
	 * The counters are shorts, so the setters only take values from -32768 to 32767, and callers
	 * holding an int must narrow it before calling.
	 */
	private short fuel = 0;
	private short acc = 0;
	private short dec = 0;
	private short change = 0;
	private short hight = 0;
	private short match = 0;
	private short overspeed = 0;
	private short braking = 0;

	public double getMileage() {
		return mileage;
	}
	public void setMileage(double mileage) {
		this.mileage = mileage;
	}
	public short getFuel() {
		return fuel;
	}
	public void setFuel(short fuel) {
		this.fuel = fuel;
	}
	public short getAcc() {
		return acc;
	}
	public void setAcc(short acc) {
		this.acc = acc;
	}
	public short getDec() {
		return dec;
	}
	public void setDec(short dec) {
		this.dec = dec;
	}
	public short getChange() {
		return change;
	}
	public void setChange(short change) {
		this.change = change;
	} 
	public short getHight() {
		return hight;
	}
	public void setHight(short hight) {
		this.hight = hight;
	}
	public short getMatch() {
		return match;
	}
	public void setMatch(short match) {
		this.match = match;
	}
	public short getOverspeed() {
		return overspeed;
	}
	public void setOverspeed(short overspeed) {
		this.overspeed = overspeed;
	} 
	public short getBraking() {
		return braking;
	}
	public void setBraking(short braking) {
		this.braking = braking;
	} 
}
