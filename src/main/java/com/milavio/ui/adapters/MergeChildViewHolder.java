package com.milavio.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.ui.views.ContactAvatar;

/** The views of a merge review row. */
class MergeChildViewHolder {
    ImageView checkbox;
    ContactAvatar avatar;
    TextView title;
    TextView subtitle;
    ImageView infoButton;
}
