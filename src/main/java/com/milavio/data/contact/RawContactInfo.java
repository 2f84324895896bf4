package com.milavio.data.contact;

/** A raw contact of a contact and the account holding it ("" for the device's local contacts). */
public class RawContactInfo {

    public long rawId;
    public String accountName;
    public String accountType;

    public RawContactInfo(long rawId, String accountName, String accountType) {
        this.rawId = rawId;
        this.accountName = accountName;
        this.accountType = accountType;
    }
}
