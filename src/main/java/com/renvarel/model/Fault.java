package com.renvarel.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One vehicle fault code with its occurrence and recovery times ("yyyy-MM-dd HH:mm:ss", local).
 */
public class Fault {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String id;
    private String faultCode;
    private String faultName;
    private String faultOccurTime;
    private String faultRecoveryTime;
    private String user;

    public Fault() {
    }

    public Fault(String user) {
        this.user = user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultName() {
        return faultName;
    }

    public void setFaultName(String faultName) {
        this.faultName = faultName;
    }

    public String getFaultOccurTime() {
        return faultOccurTime;
    }

    public void setFaultOccurTime(String faultOccurTime) {
        this.faultOccurTime = faultOccurTime;
    }

    public String getFaultRecoveryTime() {
        return faultRecoveryTime;
    }

    public void setFaultRecoveryTime(String faultRecoveryTime) {
        this.faultRecoveryTime = faultRecoveryTime;
    }

    /**
     * Occurrence time string as stored in column fault_time_str (the loader's setter).
     */
    public void setFaultTime(String faultTime) {
        this.faultOccurTime = faultTime;
    }

    /**
     * Recovery time string as stored in column fault_time_str2 (the loader's setter).
     */
    public void setFaultTime2(String faultTime2) {
        this.faultRecoveryTime = faultTime2;
    }

    /**
     * Occurrence time in epoch millis, 0 when unset or unreadable.
     */
    public long getTime() {
        return toMillis(faultOccurTime);
    }

    /**
     * Recovery time in epoch millis, 0 when the fault has not recovered.
     */
    public long getTime2() {
        return toMillis(faultRecoveryTime);
    }

    public String getUser() {
        return user;
    }

    private static long toMillis(String time) {
        if (time == null || time.trim().length() == 0) {
            return 0;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            Date date = sdf.parse(time.trim());
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
