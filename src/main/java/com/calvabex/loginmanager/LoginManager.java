package com.calvabex.loginmanager;

import com.calvabex.utils.UserPrefs;

/**
 * The user's login state.
 */
public class LoginManager {

    /**
     * Told the outcome of a login request.
     */
    public interface LoginResponseListener {
        void onLoginResponseReceived(boolean success, String message, boolean lockUI, boolean firstLogin);
    }

    /**
     * Whether the user is logged in by any of the login kinds (whiz, piano authorisation, auth0).
     */
    public static boolean isLoggedIn() {
        return UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn();
    }
}
