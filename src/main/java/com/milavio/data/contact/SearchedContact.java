package com.milavio.data.contact;

import java.io.Serializable;

/**
 * A contact opened from the search results, kept in the recent searches.
 */
public class SearchedContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String displayName;

    public SearchedContact(long id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
