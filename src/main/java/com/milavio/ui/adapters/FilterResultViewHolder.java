package com.milavio.ui.adapters;

import android.widget.TextView;

/** The views of a filter result row. */
class FilterResultViewHolder {
    TextView title;
    TextView subtitle;
    TextView counter;
}
