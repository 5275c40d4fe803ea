/*
 * Plain holder for one monitor-message row, with a no-argument constructor and a getter and setter
 * per field. Nothing is checked, so code that maps rows onto it must set each field itself.
 */
package com.rallerex.module.entity;

/**
 * One monitor message (table monitorInfo).
 */
public class AlarmInfo {
    /**
     * Row id; 0 until set.
     */
    private int id;
    /** 0 unread, 1 read. */
    private int isRead;
    private String userNumber;
    /** 1 ACC on, 2 ACC off, 3 refuelling, 4 coolant high, 5 vehicle breakdown. */
    private int alarm_type;
    /** "yyyy-MM-dd HH:mm:ss". */
    private String fixTime;

    /**
     * Lets callers create an empty instance and fill it through the setters.
     */
    public AlarmInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public int getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(int alarm_type) {
        this.alarm_type = alarm_type;
    }

    public String getFixTime() {
        return fixTime;
    }

    public void setFixTime(String fixTime) {
        this.fixTime = fixTime;
    }
}
