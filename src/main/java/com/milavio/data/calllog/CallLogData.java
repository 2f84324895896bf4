/*
 * Holds one call-log row. The call's own fields come from the constructor and never change. The
 * matched contact's id, name and photo flag are filled in afterwards through setters, once the
 * number has been looked up.
 */
package com.milavio.data.calllog;

import java.io.Serializable;

/**
 * One row of the call log (CallLog.Calls): its id, number, date, duration and direction
 * (Calls.INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE...), with the contact the number belongs to
 * (-1 for none).
 */
public class CallLogData implements Serializable {

    /**
     * The row id, kept as a String.
     */
    private final String id;
    private final String phoneNumber;
    private final long callDate;
    private final long duration;
    private final int directionCode;
    /**
     * Stays -1 until setContactId runs, and -1 also marks a number with no matching contact;
     * likewise contactName stays null and hasPhoto stays false.
     */
    private long contactId = -1;
    private String contactName;
    private boolean hasPhoto;

    public CallLogData(String id, String phoneNumber, long callDate, long duration, int directionCode) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.callDate = callDate;
        this.duration = duration;
        this.directionCode = directionCode;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getCallDate() {
        return callDate;
    }

    public long getDuration() {
        return duration;
    }

    public int getDirectionCode() {
        return directionCode;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
}
