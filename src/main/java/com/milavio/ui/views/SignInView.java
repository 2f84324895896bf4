/*
 * Implements a sign-in form that validates an email and password and signs the user in, or sends a
 * password-reset request, on a background task behind a progress dialog. The form starts in
 * password mode; tapping the forgot-password link fades the password field and terms out and
 * switches it to reset mode, where only the email is needed. The flag passwordMode is shared by
 * validation, the submit path and updateSubmitState, which enables the button whenever the
 * required fields are non-empty. All errors go to one shared label: showError fades it in, and the
 * next edit fades it out and resets colours through ErrorResetWatcher.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

import java.util.regex.Matcher;

/**
 * Inflates its own children into itself, so it can be built in code or from XML and then given a
 * listener through setListener.
 */
public class SignInView extends LinearLayout {
    private EditText emailEditText;
    private EditText passwordEditText;
    private AppCompatCheckBox privacyCheckbox;
    /**
     * A single error label shared by both fields and both tasks, so a new error replaces the
     * previous one rather than stacking.
     */
    private TextView errorText;
    private AppCompatCheckBox shareCheckbox;
    /**
     * Only faded to alpha 0 in reset mode, never set GONE, so it keeps its space in the layout.
     */
    private View termsLayout;
    private TextView privacyPolicyText;
    private Button submitButton;

    /**
     * May be null; only a successful sign-in reaches it, a successful reset does not.
     */
    private OnLoginInteractionListener listener;

    /**
     * True while the form needs email and password, false after the switch to reset mode; nothing
     * shown switches it back to true.
     */
    private boolean passwordMode;

    /**
     * All three constructors end in initView, so each path gets the same inflated layout and
     * listeners.
     */
    public SignInView(Context context) {
        super(context);
        initView();
    }

    public SignInView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SignInView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The wrapper makes the inflated children use the light theme whatever the host's theme
        // is; attaching to this view lets findViewById below find them.
        Context context = new ContextThemeWrapper(getContext(), R.style.AppLightTheme);
        LayoutInflater.from(context).inflate(R.layout.view_sign_in_layout, this, true);
        termsLayout = findViewById(R.id.terms_layout);

        // initInputs must run before initSubmitButton, because updateSubmitState reads both edit
        // texts.
        initInputs();
        initSubmitButton();

        errorText = (TextView) findViewById(R.id.error_text_view);
        findViewById(R.id.signin_forgot_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordFields();
            }
        });

        // Set after initSubmitButton, so its first updateSubmitState call runs with the default
        // false and checks only the email.
        passwordMode = true;

        String agreeTip = getContext().getString(R.string.i_agree_to_the_terms_of_service_and_privacy_policy);

        // Must run after initInputs, which assigns shareCheckbox. When the box is hidden,
        // attemptSubmit treats data sharing as accepted.
        if (!RemoteConfigLogic.getInstance().showLoginOptInCheckbox()) {
            findViewById(R.id.share_data_layout).setVisibility(View.GONE);
            shareCheckbox.setVisibility(View.GONE);
        }

        privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text_view);
        LoginLogic.getInstance().setPrivacyPolicySpan(getContext(), privacyPolicyText, agreeTip);
        // Tapping the sentence toggles the box through setChecked, so the checkbox listener also
        // runs and restores the text colour.
        privacyPolicyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyCheckbox.setChecked(!privacyCheckbox.isChecked());
            }
        });
    }

    public void setListener(OnLoginInteractionListener listener) {
        this.listener = listener;
    }

    private void initInputs() {
        privacyCheckbox = (AppCompatCheckBox) findViewById(R.id.privacy_checkbox);
        emailEditText = (EditText) findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        shareCheckbox = (AppCompatCheckBox) findViewById(R.id.share_checkbox);

        // Keeps the password field in the default face so it matches the email field even if its
        // input type picked another one.
        passwordEditText.setTypeface(Typeface.DEFAULT);

        // Captured by the focus listener below as an effectively final local.
        int primaryColor = getResources().getColor(R.color.color_primary);
        // Used as the underline tint for a field without focus.
        final int lightGrayColor = Color.parseColor("#303030");

        // One listener serves both fields; SRC_IN replaces the background drawable's colour with
        // the tint while keeping its shape.
        OnFocusChangeListener focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Drawable background = view.getBackground();
                if (hasFocus) {
                    //noinspection deprecation
                    background.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } else {
                    //noinspection deprecation
                    background.setColorFilter(lightGrayColor, PorterDuff.Mode.SRC_IN);
                }
            }
        };

        emailEditText.setOnFocusChangeListener(focusListener);
        passwordEditText.setOnFocusChangeListener(focusListener);

        // init colors as inactive.
        //noinspection deprecation
        emailEditText.getBackground().setColorFilter(lightGrayColor, PorterDuff.Mode.SRC_IN);
        //noinspection deprecation
        passwordEditText.getBackground().setColorFilter(lightGrayColor, PorterDuff.Mode.SRC_IN);

        // Each watcher holds its own field, so only the edited field has its red text reset.
        emailEditText.addTextChangedListener(new ErrorResetWatcher(emailEditText));
        passwordEditText.addTextChangedListener(new ErrorResetWatcher(passwordEditText));

        // Any change, on or off, puts the privacy text back to its normal colour, undoing the red
        // set by a failed submit.
        privacyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int subtitleColor = ContextCompat.getColor(getContext(), R.color.subtitle_extra_light);
                privacyPolicyText.setTextColor(subtitleColor);
            }
        });
    }

    private void initSubmitButton() {
        submitButton = (Button) findViewById(R.id.button);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
        updateSubmitState();
    }

    /**
     * Called at setup, after every edit and after the switch to reset mode; the colour passed is
     * the same either way, and the style helper decides the look.
     */
    private void updateSubmitState() {
        int buttonColor = getResources().getColor(R.color.color_primary);
        boolean isFormValid = isFormValid();

        submitButton.setEnabled(isFormValid);
        if (isFormValid) {
            UiUtils.styleEnabledButton(submitButton, buttonColor);
        } else {
            UiUtils.styleDisabledButton(submitButton, buttonColor);
        }
    }

    /**
     * Checks only that fields are non-empty; format rules run at submit. For example, email "a"
     * and password "b" enable the button, but submitting shows the invalid-email error.
     */
    private boolean isFormValid() {
        if (passwordMode) {
            return !StringsUtils.isEditTextEmpty(emailEditText) && !StringsUtils.isEditTextEmpty(passwordEditText);
        } else {
            return !StringsUtils.isEditTextEmpty(emailEditText);
        }
    }


    private void attemptSubmit() {
        // The terms check comes first (only in password mode; reset mode has faded the terms out),
        // then email, then password only in password mode. Each failed check stops the submit and
        // shows its own message.
        if (passwordMode && !privacyCheckbox.isChecked()) {
            // The red colour set here stays until the checkbox changes or a field is edited.
            Toast.makeText(getContext(), R.string.please_accept_terms_of_service_and_privacy_policy, Toast.LENGTH_SHORT).show();
            int errorColor = ContextCompat.getColor(getContext(), R.color.red_text_color_light);
            privacyPolicyText.setTextColor(errorColor);
            return;
        }

        // Each validator shows its own error and focuses its field before returning false, so
        // these lines only need to stop.
        if (!isEmailValid()) return;
        if (passwordMode && !isPasswordValid()) return;
        // Hidden before a task starts so the progress dialog and any later error are not covered
        // by the keyboard.
        hideKeyboard();

        String email = emailEditText.getText().toString().trim();

        if (passwordMode) {
            Log.e("Simpler", "---------------- Sign in Button CLICK");
            String password = passwordEditText.getText().toString().trim();
            // Stored before the sign-in, whose login sends the opt-in and schedules the backup by it.
            OptOutLogic.getInstance().writeOptInPref(shareCheckbox.getVisibility() != VISIBLE || shareCheckbox.isChecked());
            // A new task is built for each submit, since an AsyncTask can run only once.
            new SignInTask(0, email, password).execute();
        } else {
            // In reset mode only the email is sent; success shows no message from this view.
            new ForgotPasswordTask(email).execute();
        }
    }

    /**
     * toggleSoftInput toggles the keyboard, so calling this while it is already open can close it.
     */
    public void showKeyboard() {
        emailEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * A window token belongs to the whole window, so this also works in reset mode when the
     * password field is gone.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    /**
     * The length check runs first: "abc" fails on length, "abc de" passes length (6) and fails on
     * the space.
     */
    private boolean isPasswordValid() {
        final String passwordString = passwordEditText.getText().toString();

        if (passwordString.length() < 6) {
            String errorMsg = getContext().getString(R.string.Password_length_should_be_at_least_6_characters);
            showError(passwordEditText, errorMsg);
            return false;
        }
        if (passwordString.contains(" ")){
            String errorMsg = getContext().getString(R.string.Password_cannot_contain_spaces);
            showError(passwordEditText, errorMsg);
            return false;
        }

        return true;
    }

    /**
     * matches() needs the whole string to fit the platform email pattern, so "name@" fails and
     * shows the email error.
     */
    private boolean isEmailValid() {
        final String emailString = emailEditText.getText().toString();
        Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(emailString);
        if (!emailMatcher.matches()) {
            String errorMsg = getContext().getString(R.string.Please_enter_valid_email_address);
            showError(emailEditText, errorMsg);
            return false;
        }

        return true;
    }

    /**
     * Alpha goes to 0 before the label is made visible, so old text does not flash at full opacity
     * before the fade.
     */
    private void showError(EditText field, String errorString) {
        errorText.setAlpha(0f);
        errorText.setVisibility(VISIBLE);
        errorText.setText(errorString);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(errorText, "alpha", 0f, 1f);
        fadeInAnimator.setDuration(shortAnimTime);
        fadeInAnimator.start();

        // A null field means the error is not tied to an input: nothing turns red and focus falls
        // back to the email field.
        if (field != null) {
            int redTextColor = getResources().getColor(R.color.red_text_color_light);
            field.setTextColor(redTextColor);
        } else {
            field = emailEditText;
        }
        field.requestFocus();
        // Puts the cursor at the end of the field's text, ready for the user to correct it.
        field.setSelection(field.getText().length());
    }

    private void showForgotPasswordFields() {
        LinearLayout layoutToRemove = (LinearLayout) findViewById(R.id.password_layout);
        // Pins the layout's minimum size to its current size so it cannot shrink when the password
        // views are hidden.
        layoutToRemove.setMinimumHeight(layoutToRemove.getHeight());
        layoutToRemove.setMinimumWidth(layoutToRemove.getWidth());

        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View forgotPasswordLink = findViewById(R.id.signin_forgot_password);
        final View passwordTitle = findViewById(R.id.password_text_view);
        final View instructionsText = findViewById(R.id.instructions_text_view);

        // Starts transparent so it can fade in after the password views fade out.
        instructionsText.setAlpha(0);

        ObjectAnimator passwordInputFadeOut = ObjectAnimator.ofFloat(passwordEditText, "alpha", 1f, 0f);
        ObjectAnimator forgotPasswordLinkFadeOut = ObjectAnimator.ofFloat(forgotPasswordLink, "alpha", 1f, 0f);
        ObjectAnimator passwordTitleFadeOut = ObjectAnimator.ofFloat(passwordTitle, "alpha", 1f, 0f);
        ObjectAnimator termsFadeOut = ObjectAnimator.ofFloat(termsLayout, "alpha", 1f, 0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(passwordInputFadeOut, forgotPasswordLinkFadeOut, passwordTitleFadeOut, termsFadeOut);
        set.setDuration(shortAnimTime);
        // The mode changes only when the fade ends, so a submit during the fade still runs in
        // password mode. After the change, only the email is needed, so updateSubmitState may
        // enable the button.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                passwordEditText.setVisibility(GONE);
                forgotPasswordLink.setVisibility(View.GONE);
                passwordTitle.setVisibility(GONE);

                instructionsText.setVisibility(View.VISIBLE);

                ObjectAnimator instructionsFadeIn = ObjectAnimator.ofFloat(instructionsText, "alpha", 0f, 1f);
                instructionsFadeIn.setDuration(shortAnimTime);
                instructionsFadeIn.start();

                String resetTitle = getContext().getString(R.string.Reset_password);
                submitButton.setText(resetTitle);
                passwordMode = false;
                updateSubmitState();
            }
        });
        set.start();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /*
    --------------------------------------------------------------------------
        Inner Classes
    --------------------------------------------------------------------------
    */

    private class SignInTask extends AsyncTask<Void, Void, SimplerError> {
        /**
         * Built in the task's constructor on the calling thread and made non-cancelable, so the
         * user cannot close it while the request runs.
         */
        private ProgressDialog progressDialog;

        /**
         * Passed to signInUser unchanged; this view always uses 0.
         */
        private int mode;
        private String email;
        private String password;

        public SignInTask(int mode, String email, String password) {
            this.mode = mode;
            this.email = email;
            this.password = password;

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is new for each task, so the check guards a second show of the same
            // instance.
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getContext().getString(R.string.Please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected SimplerError doInBackground(Void... params) {
            // A null error means success; only then is the profile image fetched, still off the
            // main thread, and only when the user has an image URL but no avatar.
            Logger.e("-- doInBackground");
            SimplerError error = LoginLogic.getInstance().signInUser(getContext(), mode, this.email, this.password, null);
            if (error == null) {
                SimplerUser user = LoginLogic.getInstance().getUser();
                if (user != null && user.getAvatar() == null && user.getImageUrl() != null) {
                    DownloadLogic.getInstance().downloadUserProfileImage(user, user.getImageUrl());
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(SimplerError error) {
            super.onPostExecute(error);
            showResult(error);
        }

        /**
         * On success, the dialog closes before the listener runs, so it is gone before any screen
         * change. On failure, only the two email error codes tie the message to the email field;
         * any other code shows it unattached.
         */
        protected void showResult(SimplerError error) {
            if (error == null) {
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onLoginFinished("email_sign_in");
                }
            } else {
                String formattedErrorMessage = error.getUserMessage(getContext());
                EditText errorField = null;
                if (error.getErrorCode() == SimplerError.EMAIL_ALREADY_REGISTERED ||
                        error.getErrorCode() == SimplerError.EMAIL_NOT_FOUND) {
                    errorField = emailEditText;
                }

                showError(errorField, formattedErrorMessage);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Follows the same dialog and error handling as SignInTask, but sends only the email, and
     * success just closes the dialog.
     */
    private class ForgotPasswordTask extends AsyncTask<Void, Void, SimplerError> {
        private ProgressDialog progressDialog;

        private String email;

        public ForgotPasswordTask(String email) {
            this.email = email;

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getContext().getString(R.string.Please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected SimplerError doInBackground(Void... params) {
            // A null result is treated as success by showResult.
            return LoginLogic.getInstance().forgotPassword(this.email);
        }

        @Override
        protected void onPostExecute(SimplerError error) {
            super.onPostExecute(error);
            showResult(error);
        }

        protected void showResult(SimplerError error) {
            boolean noErrors = (error == null);

            if (noErrors) {
                progressDialog.dismiss();
            } else {
                String formattedErrorMessage = error.getUserMessage(getContext());

                EditText errorField = null;
                if (error.getErrorCode() == SimplerError.EMAIL_ALREADY_REGISTERED ||
                        error.getErrorCode() == SimplerError.EMAIL_NOT_FOUND) {
                    errorField = emailEditText;
                }

                showError(errorField, formattedErrorMessage);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs on every edit of its field. The fading flag stops edits made during a fade from
     * starting a second one: for example, three quick keystrokes after an error give one fade-out.
     */
    private class ErrorResetWatcher implements TextWatcher {
        private EditText targetField;
        private boolean fading = false;

        public ErrorResetWatcher(EditText targetField) {
            this.targetField = targetField;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // fading turns true in onAnimationStart, so it can only block edits while a fade runs.
            if (errorText.getVisibility() == View.VISIBLE && !fading) {

                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(errorText, "alpha", 1f, 0f);
                fadeOut.setDuration(shortAnimTime);
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        fading = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // INVISIBLE rather than GONE keeps the label's space, so the form does not
                        // jump when an error is cleared.
                        errorText.setVisibility(INVISIBLE);
                        errorText.setText("");

                        fading = false;
                    }
                });
                fadeOut.start();
            }

            // Every edit undoes the error styling on this field and on the privacy text. It then
            // re-checks the form, because the button's enabled state is only updated here, at
            // setup and on the switch to reset mode.
            targetField.setTextColor(Color.BLACK);
            int subtitleColor = ContextCompat.getColor(getContext(), R.color.subtitle_extra_light);
            privacyPolicyText.setTextColor(subtitleColor);
            updateSubmitState();
        }
    }

}
