/*
 * A login panel with two info texts and a login button. A click first shows a privacy confirmation
 * dialog when remote config forces it, otherwise it goes straight to performLogin, which
 * crossfades texts and button into a progress indicator and notifies the listener. The listener
 * performs the login itself, and showLoginButton reverses the crossfade when that fails or is
 * cancelled. The terms text with its privacy policy span is shown only when confirmation is not
 * forced, so users see the terms either inline or in the dialog.
 */
package com.milavio.ui.views;

import android.content.Context;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

public class FacebookLoginView extends LinearLayout {

    public interface OnFacebookLoginViewListener {
        void onFacebookLoginViewClick();
    }

    private OnFacebookLoginViewListener listener;

    private TextView infoText;
    private TextView info2Text;
    private LinearLayout progressLayout;
    private Button facebookButton;

    /**
     * Read once at construction; later remote config changes do not affect an existing view.
     */
    private boolean forcePrivacyConfirmation;

    public FacebookLoginView(Context context, OnFacebookLoginViewListener listener) {
        super(context);
        this.listener = listener;

        initViews();
    }

    private void initViews() {
        // The light app theme wrapper styles the inflated layout regardless of the host context's
        // theme.
        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(getContext(), R.style.AppLightTheme);
        LayoutInflater.from(wrappedContext).inflate(R.layout.facebook_login_view, this, true);

        forcePrivacyConfirmation = RemoteConfigLogic.getInstance().forcePrivacyConfirmation();

        setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        TextView headlineText = (TextView) findViewById(R.id.headline_textView);
        headlineText.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));

        infoText = (TextView) findViewById(R.id.info_text);
        infoText.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
        info2Text = (TextView) findViewById(R.id.info_2_text);
        info2Text.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);

        facebookButton = (Button) findViewById(R.id.facebook_login_button);
        facebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });

        UiUtils.styleEnabledButton(facebookButton, ContextCompat.getColor(getContext(), R.color.facebook_color));

        TextView termsText = (TextView) findViewById(R.id.terms_textView);
        if (!forcePrivacyConfirmation) {
            String termsString = getContext().getString(R.string.by_creating_an_account_you_agree_to_the_simpler_terms_of_service_and_privacy_policy);
            LoginLogic.getInstance().setPrivacyPolicySpan(getContext(), termsText, termsString);
            termsText.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses the platform short animation time; ViewPropertyAnimator starts these animations on its
     * own without a start call.
     */
    private void crossfadeToProgress(TextView text1, TextView text2, Button button, LinearLayout progress) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        text1.animate().alpha(0.0f).setDuration(duration);
        text2.animate().alpha(0.0f).setDuration(duration);
        button.animate().alpha(0.0f).setDuration(duration);
        progress.animate().alpha(1.0f).setDuration(duration);
    }

    /** Brings the texts and the button back and hides the progress, after a failed or cancelled login. */
    public void showLoginButton() {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        infoText.animate().alpha(1.0f).setDuration(duration);
        info2Text.animate().alpha(1.0f).setDuration(duration);
        facebookButton.animate().alpha(1.0f).setDuration(duration);
        progressLayout.animate().alpha(0.0f).setDuration(duration);
    }

    private void onLoginClick() {
        if (forcePrivacyConfirmation) {
            showPrivacyDialog();
        } else {
            performLogin();
        }
    }

    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final AlertDialog dialog = builder.create();
        // The continue callback ignores loginType and runs the same performLogin as the direct
        // path.
        LoginPrivacyAlertView privacyAlertView = new LoginPrivacyAlertView(getContext(), dialog, 2, new LoginPrivacyAlertView.LoginPrivacyAlertViewListener() {
            @Override
            public void onContinueClick(int loginType) {
                performLogin();
            }
        });
        dialog.setView(privacyAlertView);
        dialog.show();
    }

    private void performLogin() {
        // With no listener nothing crossfades, so the panel is never left showing progress with no
        // one to finish the login.
        if (listener != null) {
            crossfadeToProgress(infoText, info2Text, facebookButton, progressLayout);
            listener.onFacebookLoginViewClick();
        }
    }
}
