package com.milavio.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.PrivacyTextUtils;
import com.milavio.utils.UiUtils;

/**
 * The body of the privacy dialog shown before a login or the permissions: the privacy text and a
 * Continue button that closes the dialog and hands the login type back to the listener.
 */
public class LoginPrivacyAlertView extends LinearLayout {

    public interface LoginPrivacyAlertViewListener {
        void onContinueClick(int loginType);

        default void onOptionClick() {
        }
    }

    public LoginPrivacyAlertView(Context context, Dialog dialog, final int loginType, final LoginPrivacyAlertViewListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_login_privacy_alert, this, true);

        TextView textView = findViewById(R.id.privacy_text_view);
        textView.setText(Html.fromHtml(PrivacyTextUtils.INSTANCE.getText(context), Html.FROM_HTML_MODE_LEGACY));

        Button continueButton = findViewById(R.id.continue_button);
        UiUtils.styleEnabledButton(continueButton, SettingsLogic.getPrimaryColor());
        continueButton.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onContinueClick(loginType);
        });
    }
}
