package com.milavio.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.milavio.R;

/**
 * A datum of a contact (a number, an address...) with, for numbers, SMS and WhatsApp buttons and
 * the mark of the default number.
 */
public class ContactDataView extends ContactDetailsSingleDataView {

    private boolean primary;

    public ContactDataView(Context context, String text, View.OnClickListener clickListener) {
        super(context, text, clickListener);
    }

    public void enableSmsIcon(View.OnClickListener listener, int color) {
        enableIcon((ImageView) findViewById(R.id.sms_image_view), listener, color);
    }

    public void enableWhatsAppIcon(View.OnClickListener listener, int color) {
        enableIcon((ImageView) findViewById(R.id.whatsapp_image_view), listener, color);
    }

    private void enableIcon(ImageView icon, View.OnClickListener listener, int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        icon.setOnClickListener(listener);
        icon.setVisibility(View.VISIBLE);
    }

    /** Marks the value as the default one, in bold and in the colour. */
    public void setPrimary(int color) {
        primary = true;
        titleView.setTextColor(color);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
    }

    public boolean isPrimary() {
        return primary;
    }
}
