/*
 * Inflates a two-line row into itself, colours both lines from the theme and, when given a click
 * listener, makes the whole row clickable. Subclasses reach both text views through the protected
 * fields.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.utils.ThemeUtils;

/**
 * One datum of a contact on a details screen: its value and, under it, its label.
 */
public class ContactDetailsSingleDataView extends LinearLayout {

    protected TextView titleView;
    protected TextView subtitleView;

    public ContactDetailsSingleDataView(Context context, String text, View.OnClickListener clickListener) {
        super(context);
        // Passing true attaches the layout's views as children of this row, which is what lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_contact_data, this, true);
        titleView = findViewById(R.id.title_text_view);
        subtitleView = findViewById(R.id.subtitle_text_view);
        titleView.setText(text);
        titleView.setTextColor(ContextCompat.getColor(context, ThemeUtils.getTitleColor()));
        subtitleView.setTextColor(ContextCompat.getColor(context, ThemeUtils.getSubtitleColor()));
        if (clickListener != null) {
            setOnClickListener(clickListener);
            // One object can serve both gestures: a listener that also implements
            // OnLongClickListener gets long clicks too, without a second parameter.
            if (clickListener instanceof View.OnLongClickListener) setOnLongClickListener((View.OnLongClickListener) clickListener);
            setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
        }
    }

    public String getText() {
        return titleView.getText().toString();
    }

    /** Shows the label under the value; an empty label hides the line. */
    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public String getSubtitle() {
        // Returns null while the label is hidden, so a label set to null or to an empty string by
        // setSubtitle reads back as null.
        return subtitleView.getVisibility() == View.VISIBLE ? subtitleView.getText().toString() : null;
    }
}
