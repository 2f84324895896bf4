/*
 * Holds a merge entity together with the group type and position it is listed under; the values
 * are set once in the constructor and afterwards only read through getters.
 */
package com.milavio.data.merge;

import com.milavio.data.MergeEntity;

public class ExpandableMergeItem {
    private MergeEntity entity;
    private int groupType;
    private int position;

    public ExpandableMergeItem(MergeEntity entity, int groupType, int position) {
        this.entity = entity;
        this.groupType = groupType;
        this.position = position;
    }

    public MergeEntity getEntity() {
        return entity;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getPosition() {
        return position;
    }
}
