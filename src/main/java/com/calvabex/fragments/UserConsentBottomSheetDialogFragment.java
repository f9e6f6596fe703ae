package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.utils.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-run user consent sheet. It shows the "user_consent_text" of the configured consent
 * screen (AppConfig.getUserConsentScreen) with an accept and a decline button; either button
 * closes the sheet and reports the choice to the listener.
 * Placeholder: a plain text and two buttons with the system's OK and Cancel labels stand in for
 * the designed sheet.
 */
public class UserConsentBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface UserConsentDialogEventListener {
        void onUserConsentResult(boolean isAccepted);
    }

    private UserConsentDialogEventListener userConsentDialogEventListener;

    public void setUserConsentDialogEventListener(UserConsentDialogEventListener listener) {
        userConsentDialogEventListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = PlaceholderViews.verticalLayout(requireContext());
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(requireContext());
        message.setText(getConsentText());
        root.addView(message);

        PlaceholderViews.addButton(root, android.R.string.ok, v -> onChoice(true));
        PlaceholderViews.addButton(root, android.R.string.cancel, v -> onChoice(false));
        return root;
    }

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

    private void onChoice(boolean isAccepted) {
        dismissAllowingStateLoss();
        if (userConsentDialogEventListener != null) {
            userConsentDialogEventListener.onUserConsentResult(isAccepted);
        }
    }
}
