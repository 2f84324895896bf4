package com.milavio.ui.adapters;

/** Told when a list row's check box is tapped, with the row's new state. */
public interface OnCheckBoxClickListener {

    void onCheckBoxClick(int position, boolean checked);
}
