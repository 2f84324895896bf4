/*
 * Holds a group's text id, title and member count, all fixed at construction. It is serializable,
 * so it can be passed as a whole between screens or stored.
 */
package com.milavio.data.groups;

import java.io.Serializable;

/**
 * A contacts group as the groups screen lists it.
 */
public class GroupMetaData implements Serializable {

    private final String id;
    private final String title;
    private final int membersCount;

    public GroupMetaData(String id, String title, int membersCount) {
        this.id = id;
        this.title = title;
        this.membersCount = membersCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getMembersCount() {
        return membersCount;
    }
}
