/*
 * Builds a two-action panel whose upgrade and later texts report taps to a DialogClickListener.
 * Each of the three constructors stores the listener and then inflates and styles the layout
 * through initViews, so the view is complete once construction returns. The headline and upgrade
 * text take the user's primary color from settings, while the background, body text and later text
 * use theme colors. The click handlers read the listener field at tap time and do nothing when it
 * is null.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;

public class AutomaticMergeUpgradeDialog extends LinearLayout {

    private DialogClickListener listener;

    public interface DialogClickListener {
        void onUpgradeClick();
        void onLaterClick();
    }

    public AutomaticMergeUpgradeDialog(Context context, DialogClickListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    public AutomaticMergeUpgradeDialog(Context context, AttributeSet attrs, DialogClickListener listener) {
        super(context, attrs);
        this.listener = listener;
        initViews();
    }

    public AutomaticMergeUpgradeDialog(Context context, AttributeSet attrs, int defStyleAttr, DialogClickListener listener) {
        super(context, attrs, defStyleAttr);
        this.listener = listener;
        initViews();
    }

    private void initViews() {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.automatic_merge_upgrade_dialog_layout, this, true);

        final TextView headlineTextView = findViewById(R.id.headline);
        final TextView upgradeTextView = findViewById(R.id.upgrade);
        final TextView laterTextView = findViewById(R.id.later);
        TextView text1TextView = findViewById(R.id.text1);
        TextView text2TextView = findViewById(R.id.text2);

        // ThemeUtils colors are resource ids resolved with ContextCompat, while the SettingsLogic
        // primary color is passed straight to setTextColor as a color int.
        setBackgroundColor(ContextCompat.getColor(getContext(), ThemeUtils.getScreenBackgroundColor()));
        headlineTextView.setTextColor(SettingsLogic.getPrimaryColor());
        upgradeTextView.setTextColor(SettingsLogic.getPrimaryColor());
        upgradeTextView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
        laterTextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
        laterTextView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
        text1TextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
        text2TextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));

        // Each action maps to exactly one callback, and the view itself neither hides nor changes
        // on a tap, leaving that to the listener.
        upgradeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUpgradeClick();
                }
            }
        });
        laterTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLaterClick();
                }
            }
        });
    }
}
