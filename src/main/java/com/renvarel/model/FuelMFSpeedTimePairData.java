package com.renvarel.model;

/**
 * Driving time spent at one speed on one day: speed in km/h, time in whole minutes.
 */
public class FuelMFSpeedTimePairData {
    private short speed = 0;
    private int time = 0;

    public FuelMFSpeedTimePairData() {
    }

    public short getSpeed() {
        return speed;
    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
