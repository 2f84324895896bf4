package com.milavio.data.merge;

/**
 * A section or group of the merge review list: its type (0 and 2 section headers; 1 duplicate
 * contacts, 3 phones, 4 emails, 5 similar names), name, icon and entity count.
 */
public class ExpandableMergeGroup {

    private final int type;
    private String name;
    private boolean clickable;
    private int imageId = -1;
    private int totalCount;
    private boolean expanded;

    public ExpandableMergeGroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
