package com.milavio.data;

/**
 * A row of the Duplicates section: a kind of duplicate with its icon and count (-1 while not
 * counted yet), or a section header (type TYPE_SECTION).
 */
public class FilterListItem {

    public static final int TYPE_SECTION = 200;

    private final int type;
    private final String title;
    private final int imageId;
    private final int counter;

    public FilterListItem(int type, String title, int imageId, int counter) {
        this.type = type;
        this.title = title;
        this.imageId = imageId;
        this.counter = counter;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }

    public int getCounter() {
        return counter;
    }
}
