/*
 * A sign-up form that inflates its layout under a light theme, wires three text fields, a required
 * terms checkbox and an optional share checkbox, and registers the user off the main thread. Each
 * edit goes through FieldTextWatcher, which fades out any shown error, resets warning colors and
 * enables the submit button only when all three fields are filled. A submit checks terms, email
 * and password in that order and stops at the first failure. It then stores the opt-in preference
 * and runs RegisterTask. RegisterTask shows a blocking progress dialog, calls
 * LoginLogic.registerUser in the background, and then either notifies the listener or shows the
 * returned error.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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

import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

/**
 * All three constructors run initView, so the form is built whichever constructor creates the
 * view.
 */
public class SignUpView extends LinearLayout{

    /**
     * May be null, in which case a successful sign-up finishes without notifying anyone; it is
     * read only on success.
     */
    private OnLoginInteractionListener listener;

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView privacyPolicyTextView;
    private TextView errorTextView;
    private Button submitButton;
    private AppCompatCheckBox privacyCheckBox,shareCheckBox;

    public SignUpView(Context context) {
        super(context);
        initView();
    }

    public SignUpView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SignUpView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Wrapping the context applies AppLightTheme to the inflated children whatever theme the
        // host uses.
        Context context = new ContextThemeWrapper(getContext(), R.style.AppLightTheme);
        // With attachToRoot true the children become part of this layout, so every findViewById
        // call below depends on this step running first.
        LayoutInflater.from(context).inflate(R.layout.view_sign_up_layout, this, true);
        initEditTexts();
        initButton();
        errorTextView = (TextView) findViewById(R.id.error_text_view);
    }

    public void setListener(OnLoginInteractionListener listener) {
        this.listener = listener;
    }


    private void initEditTexts() {
        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        emailEditText = (EditText) findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        privacyCheckBox = (AppCompatCheckBox) findViewById(R.id.privacy_checkbox);
        shareCheckBox = (AppCompatCheckBox) findViewById(R.id.share_checkbox);
        // Sets the default typeface, which a password input type may otherwise replace with a
        // monospace face.
        passwordEditText.setTypeface(Typeface.DEFAULT);

        // Focused fields get their background tinted with the primary color and unfocused ones
        // with the dark grey. SRC_IN recolors the drawable while keeping its shape.
        final int primaryColor = getResources().getColor(R.color.color_primary);
        final int darkColor = Color.parseColor("#303030");

        nameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable background = v.getBackground();
                if (hasFocus) {
                    background.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } else {
                    background.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                }
            }
        });

        emailEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable background = v.getBackground();
                if (hasFocus) {
                    background.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } else {
                    background.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                }
            }
        });

        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable background = v.getBackground();
                if (hasFocus) {
                    background.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } else {
                    background.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                }
            }
        });
        // The starting tints mark the name field as the active one, the same field showKeyboard
        // focuses.
        nameEditText.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        emailEditText.getBackground().setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        passwordEditText.getBackground().setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);

        // Each field has its own watcher so it can reset that field's red error color back to
        // black.
        nameEditText.addTextChangedListener(new FieldTextWatcher(nameEditText));
        emailEditText.addTextChangedListener(new FieldTextWatcher(emailEditText));
        passwordEditText.addTextChangedListener(new FieldTextWatcher(passwordEditText));

        String text = getContext().getString(R.string.i_agree_to_the_terms_of_service_and_privacy_policy);

        // The opt-in checkbox is hidden along with its row. The submit reads its visibility to
        // decide the stored preference.
        if (!RemoteConfigLogic.getInstance().showLoginOptInCheckbox()) {
            findViewById(R.id.share_data_layout).setVisibility(GONE);
            shareCheckBox.setVisibility(GONE);
        }
        privacyPolicyTextView = (TextView) findViewById(R.id.privacy_policy_text_view);
        LoginLogic.getInstance().setPrivacyPolicySpan(getContext(),privacyPolicyTextView,text);

        // Any change of the checkbox clears the red warning color that onSubmitClicked puts on the
        // terms text.
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.subtitle_extra_light));
            }
        });
        // Tapping the terms text toggles the checkbox, which also fires the listener above.
        privacyPolicyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
            }
        });
    }

    private void initButton() {
        submitButton = (Button) findViewById(R.id.button);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });
        // Runs once at setup so the button's enabled state and style match whatever the fields
        // hold.
        updateButtonState();
    }

    private void updateButtonState() {
        int color = getResources().getColor(R.color.color_primary);
        // The button stays disabled until name, email and password are all non-empty. Format
        // checks happen only on submit.
        boolean enabled = areFieldsFilled();
        submitButton.setEnabled(enabled);
        if (enabled) {
            UiUtils.styleEnabledButton(submitButton, color);
        } else {
            UiUtils.styleDisabledButton(submitButton, color);
        }
    }

    private boolean areFieldsFilled() {
        return !StringsUtils.isEditTextEmpty(nameEditText) && !StringsUtils.isEditTextEmpty(emailEditText) && !StringsUtils.isEditTextEmpty(passwordEditText);
    }

    /**
     * Checks run in a fixed order: terms first, then email, then password. Each failure returns
     * before the next check, so only one problem is reported per tap. A missing terms check is
     * shown by a toast and red text, while email and password failures go through showError.
     */
    private void onSubmitClicked() {
        if (!privacyCheckBox.isChecked()) {
            Toast.makeText(getContext(), R.string.please_accept_terms_of_service_and_privacy_policy, Toast.LENGTH_SHORT).show();
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red_text_color_light));
            return;
        }
        if (!isEmailValid()) {
            return;
        }
        if (!isPasswordValid()) {
            return;
        }

        hideKeyboard();

        // Values are trimmed only here. Email was validated untrimmed, so surrounding spaces
        // already failed the pattern. Spaces in the password were rejected, so trimming it strips
        // only other whitespace such as tabs.
        String name = nameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        SimplerUser user = new SimplerUser(getContext(), name, email, 0, email);
        String password = passwordEditText.getText().toString().trim();

        // Stored before the sign-up, whose login sends the opt-in and schedules the backup by it.
        // Opt-in is false only when the share checkbox is visible and unchecked.
        OptOutLogic.getInstance().writeOptInPref(shareCheckBox.getVisibility() != VISIBLE || shareCheckBox.isChecked());
        (new RegisterTask(user, password)).execute();
    }

    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
     * shown may hide it.
     */
    public void showKeyboard() {
        nameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any attached field's window token identifies this window; the password field's is used.
        inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    /**
     * Length is checked before spaces. For example, "abc12" (5 characters) fails on length, while
     * "abc 123" (7 characters) passes length but fails on the space.
     */
    private boolean isPasswordValid() {
        String text = passwordEditText.getText().toString();
        if (text.length() < 6) {
            String message = getContext().getString(R.string.Password_length_should_be_at_least_6_characters);
            showError(passwordEditText, message);
            return false;
        }

        if (text.contains(" ")) {
            String message = getContext().getString(R.string.Password_cannot_contain_spaces);
            showError(passwordEditText, message);
            return false;
        }

        return true;
    }

    private boolean isEmailValid() {
        String text = emailEditText.getText().toString();

        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(text).matches();

        if (!isValid) {
            String message = getContext().getString(R.string.Please_enter_valid_email_address);
            showError(emailEditText, message);
            return false;
        }
        return true;
    }

    private void showError(EditText editText, String message) {
        // Alpha is set to 0 before the view is made visible, so the new message fades in instead
        // of flashing at full opacity.
        errorTextView.setAlpha(0);
        errorTextView.setVisibility(VISIBLE);
        errorTextView.setText(message);

        int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        ObjectAnimator anim = ObjectAnimator.ofFloat(errorTextView, "alpha", 0, 1);
        anim.setDuration(animationDuration);
        anim.start();

        // A null field means the error is not tied to an input. The email field then gets focus
        // without being turned red.
        if (editText != null) {
            editText.setTextColor(getResources().getColor(R.color.red_text_color_light));
        } else {
            editText = emailEditText;
        }
        editText.requestFocus();
        // Moves the cursor to the end of the focused field so the user can correct the text
        // straight away.
        editText.setSelection(editText.getText().length());
    }

    /**
     * An AsyncTask can run only once, so onSubmitClicked creates a new task on every submit.
     */
    private class RegisterTask extends AsyncTask<Void, Void, SimplerError> {

        private SimplerUser user;
        private String password;
        private ProgressDialog progressDialog;

        public RegisterTask(SimplerUser user, String password) {
            this.user = user;
            this.password = password;
            progressDialog = new ProgressDialog(getContext());
            // The dialog cannot be dismissed by the user, so the form stays blocked until
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getContext() == null) return;

            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getContext().getString(R.string.Please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected SimplerError doInBackground(Void... params) {
            // Runs on a background thread. A null result means registration succeeded, and any
            // other value describes the failure.
            return LoginLogic.getInstance().registerUser(getContext(), user, password);
        }

        @Override
        protected void onPostExecute(SimplerError error) {
            super.onPostExecute(error);

            if (getContext() == null) return;

            // On success the dialog closes and the listener gets the "email_sign_up" tag. On
            // failure the dialog closes after the error is shown.
            boolean success = error == null;
            if (success) {
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onLoginFinished("email_sign_up");
                }
            } else {
                String message = error.getUserMessage(getContext());
                EditText focusedEditText = null;
                // Only these two codes turn the email field red. Other errors pass null, so
                // showError just focuses the email field.
                if (error.getErrorCode() == SimplerError.EMAIL_ALREADY_REGISTERED || error.getErrorCode() == SimplerError.EMAIL_NOT_FOUND) {
                    focusedEditText = emailEditText;
                }
                showError(focusedEditText, message);
                progressDialog.dismiss();
            }
        }
    }

    private class FieldTextWatcher implements TextWatcher {

        /**
         * Every keystroke calls afterTextChanged. The flag stops a second fade-out from starting
         * while one is still running.
         */
        private boolean animating = false;
        private EditText editText;

        public FieldTextWatcher(EditText v) {
            editText = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (errorTextView.getVisibility() == VISIBLE && !animating) {
                int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

                ObjectAnimator anim = ObjectAnimator.ofFloat(errorTextView, "alpha", 1, 0);
                anim.setDuration(animationDuration);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // INVISIBLE keeps the error view's space, so the fields don't shift when
                        // the message disappears. The text is cleared so the next error starts
                        // fresh.
                        errorTextView.setVisibility(INVISIBLE);
                        errorTextView.setText("");
                        animating = false;
                    }
                });
                anim.start();
            }

            // Clears this field's red error color and the terms warning, then re-evaluates the
            // button for the new contents.
            editText.setTextColor(Color.BLACK);
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.subtitle_extra_light));
            updateButtonState();
        }
    }

    public boolean isVisible(){
        // Checks only this view's own visibility flag, not whether its parents are shown.
        return getVisibility() == VISIBLE;
    }
}
