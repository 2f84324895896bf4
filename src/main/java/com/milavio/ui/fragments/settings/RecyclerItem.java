package com.milavio.ui.fragments.settings;

/**
 * A row of the settings list: 0 headline, 1 section, 2 option.
 */
public interface RecyclerItem {
    int getType();
}
