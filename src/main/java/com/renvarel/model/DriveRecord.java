/*
 * Serializable holder for one drive record: its start and end times, endpoint coordinates,
 * addresses, and text figures for mileage, fuel, time, speed and event counts. Every field has a
 * default, so a record that was never filled still reads as empty strings, placeholder addresses
 * and zero counts.
 */
package com.renvarel.model;

import java.io.Serializable;

public class DriveRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    public String startTime = "";
    public String endTime = "";
    /**
     * 360 lies outside the valid range of both longitude and latitude, so a coordinate still at
     * its default can be told apart from a real one.
     */
    public double fromLongitude = 360;
    public double fromLatitude = 360;
    public double toLongitude = 360;
    public double toLatitude = 360;
    public String mileage = "";
    public String fuel = "";
    public String carTime = "";
    public String speed = "";
    public String formAddress = "Unknown address";
    public String toAddress = "Unknown address";
    public String ascSpeed = "0";
    public String change = "0";
    public String descSpeed = "0";
    public String braking = "0";
}
