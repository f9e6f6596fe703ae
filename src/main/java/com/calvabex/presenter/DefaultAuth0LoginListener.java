package com.calvabex.presenter;

import com.calvabex.utils.Utils;

/**
 * An Auth0 listener for callers with nothing to update on screen; it only logs the result.
 */
public class DefaultAuth0LoginListener implements Auth0LoginListener {
    @Override
    public void onLoginSuccess() {
        Utils.log("Auth0 login succeeded");
    }

    @Override
    public void onLoginFailure() {
        Utils.log("Auth0 login failed");
    }
}
