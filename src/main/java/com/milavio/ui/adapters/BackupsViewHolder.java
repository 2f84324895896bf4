package com.milavio.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a backups list row. */
class BackupsViewHolder {

    TextView title;
    TextView subtitle;
    TextView secondSubtitle;
    TextView counter;
    ImageView icon;
    ImageView checkbox;
}
