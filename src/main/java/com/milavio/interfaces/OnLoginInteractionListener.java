package com.milavio.interfaces;

/** Told by the e-mail login forms when the user signed in or up ("email_sign_in" / "email_sign_up"). */
public interface OnLoginInteractionListener {
    void onLoginFinished(String loginMethod);
}
