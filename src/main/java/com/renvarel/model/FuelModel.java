/*
 * One list row: day and month as strings, the value to show, and oriValue, which FuelDetialJSSC
 * fills with the raw minutes behind a formatted time.
 */
package com.renvarel.model;

public class FuelModel {
    public String day;
    public String month;
    public String value;
    public String oriValue;
}
