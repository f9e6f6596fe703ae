/*
 * Shows a chat page in a WebView and posts typed messages as JSON to a send endpoint. Both URLs
 * come from the video-chat section's stored JSON plus the installation ID, the PubId remote-config
 * value and the section ID. initChatPage builds the URLs and then calls showChatPage, which sets
 * up the WebView and loads the display URL or an inline error page. It runs from onActivityCreated
 * and again when the installation ID arrives. A default-network callback, registered in onResume
 * and unregistered in onPause, keeps isConnected current and reloads the page when the network
 * comes back or changes.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChatFragment extends Fragment implements
        CreateChatUserBottomSheetDialogFragment.OnCreateChatUserDialogListener {

    /**
     * Media type of the request bodies that sendChatMessage builds.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * Null until onCreateView runs; the installation-ID listener checks it before it rebuilds the
     * page.
     */
    private View rootView;
    private WebView chatPage;
    /**
     * Null until initChatPage parses the section JSON; showChatPage shows its inline error page
     * while this is null.
     */
    private String chatPageDisplayUrl;
    /**
     * Built as send URI, PubId, section ID and installation ID joined by slashes; used as the POST
     * target for every message.
     */
    private String chatMsgSendUrl;
    private EditText etMessage;

    /**
     * Stays null until the installation ID callback fires, which then builds the URLs again.
     */
    private String installationId = null;
    private String chatUserName = "WhizTestUser";
    /**
     * Starts true, so sending works before the first network callback arrives; only the network
     * callback changes it.
     */
    private boolean isConnected = true;

    /**
     * Replaced on every onResume and unregistered in onPause, so each registration is paired with
     * one unregistration.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ID arrives asynchronously, after initChatPage has built both URLs, so they are built
        // again with it.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(id -> {
            Log.d("MF", "FirebaseInstallations.getInstance().getId() - " + id);
            installationId = id;
            // Before onCreateView, rootView is null and nothing is rebuilt here;
            // onActivityCreated's own call to initChatPage then already sees the ID.
            if (rootView != null) initChatPage();
        });
    }

    @Override
    public View onCreateView(LayoutInflater
                                     inflater, ViewGroup root, Bundle bundle) {
        rootView = inflater.inflate(R.layout.chat_fragment, root, false);
        // Resizing the window for the soft keyboard keeps the message field and send button above
        // the keyboard.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        etMessage = rootView.findViewById(R.id.etMessage);
        // Without a chat user name, lifting a finger on the field opens the name dialog and
        // consumes the event instead of giving the field normal input. The listener reads
        // chatUserName when the touch happens, so the value loaded below applies.
        etMessage.setOnTouchListener((view, event) -> {
            if (R.id.etMessage == view.getId()
                    && MotionEvent.ACTION_UP == event.getAction()
                    && TextUtils.isEmpty(chatUserName)) {
                final CreateChatUserBottomSheetDialogFragment fragment = new CreateChatUserBottomSheetDialogFragment();
                fragment.setOnCreateChatUserDialogListener(ChatFragment.this);
                fragment.show(getActivity().getSupportFragmentManager(), "CreateChatUserBottomSheetDialogFragment");
                return true;
            }
            return false;
        });
        etMessage.setOnKeyListener((v, keyCode, event) -> {
            // Checking only ACTION_DOWN makes one Enter or D-pad-centre press send once, not again
            // on key up.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                sendChatMessage();
                return true;
            }
            return false;
        });

        // Replaces the field's initial value with the saved name; an empty saved name makes the
        // touch listener ask for one.
        chatUserName = UserPrefs.getChatUserName();
        final ImageButton btnSend = rootView.findViewById(R.id.btnSend);
        UIUtils.setAppColor(btnSend);
        btnSend.setOnClickListener(v -> sendChatMessage());

        initChatPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("", getClass().getSimpleName() + "::onResume()");
        if (etMessage != null) {
            //  Hide the soft keyboard after a short delay
            etMessage.postDelayed(() -> {
                final InputMethodManager inputMethodManager = (InputMethodManager)
                        MFApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
            }, 200l);
        }
        // Registered on every resume to match the unregistration in onPause.
        startNetworkStatusMonitoring();
        if (chatPage != null) {
            Log.d("", getClass().getSimpleName() + "::onResume: reloading the chat page...");
            reloadChatPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (networkCallback != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) MFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Any exception from unregistering is printed and ignored, so onPause always
                // completes.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void reloadChatPage() {
        if (chatPage != null) {
            // Posted to the WebView's thread because network callbacks call this from a
            // connectivity thread. getOriginalUrl reloads the URL first requested for the current
            // page, normally the display URL with its query.
            chatPage.post(() -> {
                Log.d("ChatFragment", "reloadChatPage()");
                chatPage.loadUrl(chatPage.getOriginalUrl());
            });
        }
    }

    private void startNetworkStatusMonitoring() {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // A restored network reloads the page and clears the "no internet" error that
                    // sendChatMessage may have set on the field.
                    isConnected = true;
                    Log.d("ChatFragment", "NetworkCallback.onAvailable()");
                    reloadChatPage();
                    clearInputFieldError();
                }

                @Override
                public void onLost(@NonNull Network network) {
                    // Losing the network only blocks sending; the page is not reloaded until
                    // onAvailable.
                    isConnected = false;
                    Log.d("ChatFragment", "NetworkCallback.onLost()");
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.d("ChatFragment", "NetworkCallback.onLosing()");
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    isConnected = false;
                    Log.d("ChatFragment", "NetworkCallback.onUnavailable()");
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("ChatFragment", "NetworkCallback.onLinkPropertiesChanged()");
                    // A link change, such as a new address, also reloads the page so it
                    // reconnects.
                    reloadChatPage();
                }
            };

            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires both URI keys in the JSON for the section of type 16. On any exception neither URL
     * is set, and showChatPage shows its error page.
     */
    private void initChatPage() {
        try {
            // The section's ID picks the stored chat JSON and is also written into both URLs.
            final SectionHandler.NewsSection videoChatSection = SectionHandler.findSectionByType(SectionHandler.SectionType.VIDEO_CHAT.code);
            final JSONObject videoChatInfo = new JSONObject(SectionTable.getInstance().getVideoChatInfo(videoChatSection.mSectionId));

            final String messageDisplayUri = videoChatInfo.getString("message_display_uri");
            final String messageSendUri = videoChatInfo.getString("message_send_uri");

            final Uri.Builder uriBuilder = Uri.parse(messageDisplayUri).buildUpon();
            // On the first call installationId may still be null; the listener in onCreate
            // rebuilds both URLs once the ID is known.
            uriBuilder.appendQueryParameter("id", installationId);
            uriBuilder.appendQueryParameter("pubId", String.valueOf(RemoteConfig.getLong("PubId")));
            uriBuilder.appendQueryParameter("categoryId", String.valueOf(videoChatSection.mSectionId));
            uriBuilder.build();
            chatPageDisplayUrl = uriBuilder.toString();

            chatMsgSendUrl = messageSendUri + ((messageSendUri.charAt(messageSendUri.length() - 1) == '/') ? "" : "/")
                    + RemoteConfig.getLong("PubId") + "/"
                    + videoChatSection.mSectionId + "/" + installationId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs whether parsing succeeded or not, so the WebView always shows either the chat or
        // the error page.
        showChatPage();
    }

    private void clearInputFieldError() {
        // Posted to the field's thread because the network callback calls this off the main
        // thread.
        etMessage.post(new Runnable() {
            @Override
            public void run() {
                etMessage.setError(null);
            }
        });
    }

    private void sendChatMessage() {
        if (!isConnected) {
            // While offline the error is shown on the field and the typed text is kept for a later
            // try.
            etMessage.setError(getString(R.string.no_internet_text));
            return;
        }

        final String message = etMessage.getText().toString().trim();
        // Text made only of whitespace sends nothing and leaves the field as it is.
        if (!TextUtils.isEmpty(message.replaceAll("[ \n\r]",""))) {
            // A new client is created for each message.
            final OkHttpClient client = new OkHttpClient();
            final JSONObject messageObj = new JSONObject();
            try {
                // Body example: {"user":"ann","message":"hi"}; the user field is whatever
                // chatUserName holds now.
                messageObj.put("user", chatUserName);
                messageObj.put("message", message);
                final RequestBody body = RequestBody.create(MEDIA_TYPE, messageObj.toString());

                final String bearerToken = Utils.getSHA1Hash("VIDEO_API_SECRET_PLACEHOLDER");
                final Request request =
                        new Request.Builder()
                                .url(chatMsgSendUrl)
                                .post(body)
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Authorization", "Bearer " + bearerToken)
                                .addHeader("cache-control", "no-cache")
                                .build();
                // The call is asynchronous, and the code below clears the field and scrolls
                // without waiting for it. Neither callback touches the UI: a failure is only
                // logged, and a successful body is only parsed as JSON, with any parse error
                // printed.
                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.w("failure Response", e.getMessage());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read once into resStr, because an OkHttp body can be
                                // consumed only once.
                                String resStr = (response.body() != null) ? response.body().string() : null;
                                if (response.isSuccessful()) {
                                    try {
                                        new JSONObject(resStr);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached even when building the request threw, so the text is cleared whether or not
            // a request was sent.
            etMessage.setText("");
            final InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

            // Scrolls right away and not after the server replies.
            scrollChatPageToBottom();
        }
    }

    private void showChatPage() {
        // Each call from initChatPage fetches the same WebView again and applies the clients and
        // settings once more before it loads.
        chatPage = rootView.findViewById(R.id.chatPage);
        chatPage.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        chatPage.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Content that opens a new window gets a fresh WebView that is never added to the
                // layout, and sending resultMsg hands it to the framework.
                WebView newWebView = new WebView(view.getContext());
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("onConsoleMessage", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        WebSettings settings = chatPage.getSettings();

        // Compatibility mode lets an HTTPS chat page load some HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSaveFormData(false);
        // The chat page needs JavaScript and DOM storage, which setDomStorageEnabled below turns
        // on.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setUserAgentString(settings.getUserAgentString() + MFApp.USER_AGENT_SUFFIX);
        settings.setDomStorageEnabled(true);

        chatPage.setFocusable(true);
        chatPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e("onReceivedHttpError", errorResponse.getReasonPhrase());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e("onReceivedError", error.getErrorCode() + ": " + error.getDescription());
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("onReceivedSslError", error.toString());
                // Calling super keeps WebView's default handling, which cancels the load; the
                // error is only logged.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // tel: links open the dialer and then reload the page. mailto: links open an email
                // intent and ignore any failure. Every other link loads in this same WebView, so
                // no outside browser is opened.
                if (url.startsWith("tel:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                        view.reload();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    try {
                        startActivity(Utils.createEmailIntent(url));
                    } catch (Exception ex) {
                    }
                    return true;
                } else {
                    chatPage.loadUrl(url);
                    return true;
                }
            }
        });

        // The inline error page is loaded from a string, so it shows even with no network.
        if (chatPageDisplayUrl != null) {
            chatPage.loadUrl(chatPageDisplayUrl);
        } else {
            String errorMessage = "<html><body>" +
                    "<h1>Oops! Something went wrong!</h1>" +
                    "<p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1>" +
                    "</body></html>";
            chatPage.loadData(errorMessage, "text/html", "utf-8");
        }

        chatPage.clearHistory();
    }

    private void scrollChatPageToBottom() {
        // Posted so the scroll runs on the WebView's thread after the current layout pass;
        // pageDown(true) jumps to the bottom.
        chatPage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    chatPage.pageDown(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUsernameCreated(String userName) {
        // The dialog has already saved the name to UserPrefs, so only the in-memory copy is
        // updated here.
        this.chatUserName = userName;
        Snackbar.make(rootView, "User created: " + userName, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelled() {
        // The name stays empty, so the next touch on the message field opens the dialog again. Any
        // exception from showing the Snackbar is printed and ignored.
        try {
            Snackbar.make(
                    getActivity().findViewById(android.R.id.content),
                    "User creation cancelled. You won't be able to send messages.",
                    Snackbar.LENGTH_LONG)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
