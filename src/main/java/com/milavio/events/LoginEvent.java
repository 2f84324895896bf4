package com.milavio.events;

/** Posted on EventBus when the user signs in (true) or out (false). */
public class LoginEvent {

    public final boolean isLoggedIn;

    public LoginEvent(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }
}
