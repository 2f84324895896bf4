package com.milavio.data.callerid;

import java.io.Serializable;

/**
 * The backend's answer for one number: the name it knows for it, whether the number is known at
 * all, and when the answer was fetched (for the cache's time check).
 */
public class Caller implements Serializable {

    private final String number;
    private final String name;
    private final boolean existsInServer;
    private final long fetchTime;

    public Caller(String number, String name, boolean existsInServer, long fetchTime) {
        this.number = number;
        this.name = name;
        this.existsInServer = existsInServer;
        this.fetchTime = fetchTime;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isExistsInServer() {
        return existsInServer;
    }

    public long getFetchTime() {
        return fetchTime;
    }
}
