package com.milavio.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.milavio.R;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.DataWrapper;
import com.milavio.model.responds.LoginResponse;
import com.milavio.ui.views.FacebookLoginView;
import com.milavio.ui.views.SignInView;
import com.milavio.ui.views.SignUpView;
import com.milavio.utils.UiUtils;

/**
 * Sign-in: Facebook, Google or an e-mail account (sign in, sign up, reset the password). Takes the
 * extras screen_title, screen_subtitle, came_from and launched_from_app_flow; a sign-in ends it
 * with RESULT_LOGGED_IN.
 */
public class LoginActivity extends BaseActivity implements FacebookLoginView.OnFacebookLoginViewListener, OnLoginInteractionListener {

    public static final int RESULT_LOGGED_IN = -21;
    static final int GOOGLE_SIGN_IN_REQ_CODE = 9001;

    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    protected String cameFrom;
    private FacebookLoginView facebookLoginView;

    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    protected String getSubtitleText() {
        return getIntent().getStringExtra("screen_subtitle");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        cameFrom = getIntent().getStringExtra("came_from");

        TextView title = findViewById(R.id.title_text_view);
        if (title != null && getIntent().getStringExtra("screen_title") != null) title.setText(getIntent().getStringExtra("screen_title"));
        TextView subtitle = findViewById(R.id.subtitle_text_view);
        String subtitleText = getSubtitleText();
        if (subtitleText != null) subtitle.setText(subtitleText);
        findViewById(R.id.close_button).setOnClickListener(v -> finish());

        facebookLoginView = new FacebookLoginView(this, this);
        ((ViewGroup) findViewById(R.id.login_options)).addView(facebookLoginView, 0);
        Button googleButton = findViewById(R.id.google_login_button);
        UiUtils.styleEnabledButton(googleButton, SettingsLogic.getPrimaryColor());
        googleButton.setOnClickListener(v -> startActivityForResult(
                UserManager.Companion.getInstance().getGoogleSignInClient(this).getSignInIntent(), GOOGLE_SIGN_IN_REQ_CODE));

        final SignInView signInView = findViewById(R.id.sign_in_view);
        final SignUpView signUpView = findViewById(R.id.sign_up_view);
        final TextView switchText = findViewById(R.id.switch_email_mode);
        if (signInView == null) return;
        signInView.setListener(this);
        signUpView.setListener(this);
        if (!RemoteConfigLogic.getInstance().allowRegisterWithEmail()) {
            signInView.setVisibility(View.GONE);
            switchText.setVisibility(View.GONE);
            return;
        }
        switchText.setOnClickListener(v -> {
            boolean showSignUp = signInView.isVisible();
            signInView.setVisibility(showSignUp ? View.GONE : View.VISIBLE);
            signUpView.setVisibility(showSignUp ? View.VISIBLE : View.GONE);
            switchText.setText(showSignUp ? R.string.I_have_an_account_Sign_in : R.string.New_here_Sign_up);
        });
    }

    @Override
    public void onFacebookLoginViewClick() {
        UserManager.Companion.getInstance().loginWithFacebook(this, this, callbackManager).observe(this, this::onSocialLoginResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GOOGLE_SIGN_IN_REQ_CODE) return;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (!task.isSuccessful()) {
            showError(task.getException() != null ? task.getException().getMessage() : null);
            return;
        }
        UserManager.Companion.getInstance().loginWithGoogle(this, task.getResult()).observe(this, this::onSocialLoginResult);
    }

    private void onSocialLoginResult(DataWrapper<LoginResponse> result) {
        if (result.getData() != null) {
            onLoginFinished("social");
        } else {
            facebookLoginView.showLoginButton();
            showError(result.getThrowable() != null ? result.getThrowable().getMessage() : null);
        }
    }

    private void showError(String message) {
        Toast.makeText(this, message != null ? message : getString(R.string.Something_went_wrong), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginFinished(String loginMethod) {
        setResult(RESULT_LOGGED_IN);
        finish();
    }
}
