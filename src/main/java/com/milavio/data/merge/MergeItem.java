package com.milavio.data.merge;

import com.milavio.data.MergeEntity;

/**
 * A group of duplicates in one of MergeLogic's groups (0 names, 1 phones, 2 emails, 3 similar
 * names); its id keys MergeLogic's selection.
 */
public class MergeItem extends MergeListItem {

    private final long groupId;
    private final MergeEntity entity;
    private boolean ignored;

    public MergeItem(long id, long groupId, MergeEntity entity) {
        super(id);
        this.groupId = groupId;
        this.entity = entity;
    }

    public long getGroupId() {
        return groupId;
    }

    public MergeEntity getEntity() {
        return entity;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }
}
