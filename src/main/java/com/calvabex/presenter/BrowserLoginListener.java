package com.calvabex.presenter;

/**
 * Result of a browser (web page) login. Both callbacks default to doing nothing.
 */
public interface BrowserLoginListener {
    default void onLoginSuccess() {
    }

    default void onLoginFailure() {
    }
}
