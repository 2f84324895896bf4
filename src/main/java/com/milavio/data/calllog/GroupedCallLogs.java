package com.milavio.data.calllog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The calls of one number, newest first, with the number's type label, its contact (-1 for
 * none) and the title shown for it (the contact's or the caller ID's name).
 */
public class GroupedCallLogs implements Serializable {

    private final String phoneNumber;
    private final String phoneType;
    private final long contactId;
    private String title;
    private final ArrayList<CallLogData> callLogsList;

    public GroupedCallLogs(String phoneNumber, String phoneType, long contactId, String title, ArrayList<CallLogData> callLogsList) {
        this.phoneNumber = phoneNumber;
        this.phoneType = phoneType;
        this.contactId = contactId;
        this.title = title;
        this.callLogsList = callLogsList;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public long getContactId() {
        return contactId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<CallLogData> getCallLogsList() {
        return callLogsList;
    }
}
