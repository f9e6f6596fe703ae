package com.calvabex.presenter;

/**
 * Result of an Auth0 login, logout or credentials check. Every callback defaults to doing
 * nothing.
 */
public interface Auth0LoginListener {
    default void onLoginSuccess() {
    }

    default void onLoginFailure() {
    }

    default void onLogoutSuccess() {
    }

    default void onLogoutFailure() {
    }
}
