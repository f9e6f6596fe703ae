/*
 * Shows the consent sheet and reports the user's choice. The text comes from the configured
 * consent JSON; if it is missing or not valid JSON, the text is empty. Either button goes through
 * onChoice, which stores only an acceptance, closes the sheet and then tells the listener, if one
 * is set.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-run user consent sheet. It shows the "user_consent_text" of the configured consent
 * screen (AppConfig.getUserConsentScreen) with an accept and a decline button; either button
 * closes the sheet and reports the choice to the listener. An accepted consent is stored, so the
 * sheet is not shown again.
 */
public class UserConsentBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface UserConsentDialogEventListener {
        void onUserConsentResult(boolean isAccepted);
    }

    /**
     * Held only in this field, not in the arguments, so a sheet the system recreates starts with
     * no listener and reports nothing.
     */
    private UserConsentDialogEventListener userConsentDialogEventListener;

    public void setUserConsentDialogEventListener(UserConsentDialogEventListener listener) {
        userConsentDialogEventListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_consent_bottom_sheet, container, false);
        ((TextView) root.findViewById(R.id.userConsentText)).setText(getConsentText());
        root.findViewById(R.id.btnUserConsentAccept).setOnClickListener(v -> onChoice(true));
        root.findViewById(R.id.btnUserConsentDecline).setOnClickListener(v -> onChoice(false));
        return root;
    }

    /**
     * Returns "" when no consent screen is configured or its JSON fails to parse (the error is
     * logged); optString also gives "" when the key is absent.
     */
    private String getConsentText() {
        String userConsentJSON = AppConfig.getUserConsentScreen();
        if (TextUtils.isEmpty(userConsentJSON)) {
            return "";
        }
        try {
            return new JSONObject(userConsentJSON).optString("user_consent_text");
        } catch (JSONException e) {
            Log.w(getClass().getName(), e);
            return "";
        }
    }

    /**
     * A decline stores nothing; the sheet is dismissed before the listener runs, with state loss
     * allowed so it also closes after the state is saved.
     */
    private void onChoice(boolean isAccepted) {
        if (isAccepted) {
            UserPrefs.setUserConsentAccepted(true);
        }
        dismissAllowingStateLoss();
        if (userConsentDialogEventListener != null) {
            userConsentDialogEventListener.onUserConsentResult(isAccepted);
        }
    }
}
