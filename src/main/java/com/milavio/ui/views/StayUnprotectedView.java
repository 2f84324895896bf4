/*
 * Inflates the sheet and styles the subscribe button in the app's primary colour. Both taps go
 * through onPositionClick to one listener, which receives a position number.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.UiUtils;

/**
 * The sheet shown to a user who leaves the auto-backup subscription unsubscribed: subscribe
 * (position 1) or stay unprotected (position -1).
 */
public class StayUnprotectedView extends LinearLayout {

    public interface OnClickListener {
        void onClick(int position);
    }

    /**
     * Null until setClickListener is called; taps before then are dropped rather than thrown.
     */
    private OnClickListener clickListener;

    public StayUnprotectedView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_stay_unprotected, this, true);

        Button subscribeButton = findViewById(R.id.subscribe_button);
        UiUtils.styleEnabledButton(subscribeButton, SettingsLogic.getPrimaryColor());
        subscribeButton.setOnClickListener(v -> onPositionClick(1));

        TextView stayUnprotectedTextView = findViewById(R.id.stay_unprotected_text_view);
        stayUnprotectedTextView.setOnClickListener(v -> onPositionClick(-1));
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Both taps end here, so a caller tells subscribe from stay-unprotected only by the sign of
     * position: 1 or -1.
     */
    private void onPositionClick(int position) {
        if (clickListener != null) {
            clickListener.onClick(position);
        }
    }
}
