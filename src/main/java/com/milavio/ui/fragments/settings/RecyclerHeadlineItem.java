package com.milavio.ui.fragments.settings;

/**
 * A group headline of the settings list.
 */
public class RecyclerHeadlineItem implements RecyclerItem {

    public final int textResId;

    public RecyclerHeadlineItem(int textResId) {
        this.textResId = textResId;
    }

    @Override
    public int getType() {
        return 0;
    }
}
