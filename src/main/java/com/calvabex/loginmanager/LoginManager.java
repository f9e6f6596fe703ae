package com.calvabex.loginmanager;

import com.calvabex.database.ProductsTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The user's login state, and the whiz login against the publisher's authentication URL.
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

    /**
     * Whiz login: POSTs the user name and password (form fields username, password) to
     * AppConfig.getAuthenticationUrl() on a worker thread. The server answers JSON with "result"
     * (1 = success), the user's name "user" and his "products", or a "message". On success the
     * logged-in state, the user's name and products are stored. The listener is told on the
     * worker thread; a failure with no message from the server passes a null message.
     */
    public static void login(String userName, String password, LoginResponseListener listener) {
        new Thread(() -> {
            boolean success = false;
            String message = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.getAuthenticationUrl()).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                String form = "username=" + URLEncoder.encode(userName, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
                InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                }
                conn.disconnect();
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                success = json.optInt("result") == 1;
                if (success) {
                    UserPrefs.setLoggedIn(true);
                    UserPrefs.setLoginName(json.optString("user", userName));
                    new ProductsTable().addProducts(json.optJSONArray("products"));
                } else {
                    message = json.optString("message", null);
                }
            } catch (Exception e) {
                Utils.log("LoginManager::login() - " + e);
            }
            if (listener != null) {
                listener.onLoginResponseReceived(success, message, false, true);
            }
        }).start();
    }
}
