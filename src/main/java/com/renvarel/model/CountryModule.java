/*
 * Holds a country name, abbreviation and dialling code, and orders entries by name without regard
 * to case.
 */
package com.renvarel.model;

/**
 * One country or region of the dialling-code picker; sorted by name.
 */
public class CountryModule implements Comparable<CountryModule> {
    /**
     * Fields start as "" so compareTo works on unfilled entries; setCountry must not be given
     * null.
     */
    private String country = "";
    private String countryAbbr = "";
    /** Dialling code without "+". */
    private String phoneCode = "";

    public CountryModule() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryAbbr() {
        return countryAbbr;
    }

    public void setCountryAbbr(String countryAbbr) {
        this.countryAbbr = countryAbbr;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    @Override
    public int compareTo(CountryModule other) {
        // "austria" sorts before "Belgium", since case is ignored.
        return country.compareToIgnoreCase(other.country);
    }
}
