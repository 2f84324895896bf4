package com.milavio.data.merge;

/**
 * A row of the merge lists, known by its id.
 */
public class MergeListItem {

    private final long id;

    public MergeListItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
