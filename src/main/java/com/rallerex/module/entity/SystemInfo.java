/*
 * Plain holder for one system-message row, with a no-argument constructor and a getter and setter
 * per field. Nothing is validated, so isRead and addTime hold whatever callers set.
 */
package com.rallerex.module.entity;

/**
 * One system message from the server (table systemInfo).
 */
public class SystemInfo {
    /**
     * Message id; 0 until set.
     */
    private int sid;
    /** 0 unread, 1 read. */
    private int isRead;
    private String userNumber;
    /** "yyyy-MM-dd HH:mm". */
    private String addTime;
    /**
     * Message body text; null until set.
     */
    private String systemMsg;

    public SystemInfo() {
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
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

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getSystemMsg() {
        return systemMsg;
    }

    public void setSystemMsg(String systemMsg) {
        this.systemMsg = systemMsg;
    }
}
