package com.renvarel.util;

/**
 * Shared runtime state of the fuel day lists: the bar width and the largest value of each list,
 * which the adapters use to scale their bars.
 */
public class Constants {
    // Width in px available to a score bar (screen width - 185dp), set by FuelActivity
    public static int scoreWidth = 0;
    // Largest daily mileage seen
    public static double lcTotal = 0;
    // Largest daily fuel seen
    public static double hylTotal = 0;
    // Largest average consumption seen
    public static double pjyhTotal = 0;
    // Largest daily driving time (minutes) seen
    public static double scTotal = 0;
    // Full driving score
    public static double jspfTotal = 100;

    private Constants() {
    }
}
