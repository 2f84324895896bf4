package com.milavio.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The views of a Duplicates section row. */
class MergeItemViewHolder {
    ImageView image;
    TextView title;
    TextView counter;
    TextView selectedText;
    ProgressBar progressBar;
    View divider;
}
