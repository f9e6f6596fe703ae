/*
 * Bottom-sheet dialog that asks for a chat user name, with its rules read from the video-chat
 * section's stored JSON: a minimum length, a maximum shown as a counter, an optional regular
 * expression and help text. On submit it checks the name and, if valid, saves it to UserPrefs,
 * tells the listener and dismisses itself. Cancelling tells the listener through onCancelled. The
 * listener must be set before submit, because onClick calls it with no null check.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class CreateChatUserBottomSheetDialogFragment extends BottomSheetDialogFragment implements
        View.OnClickListener {

    private View rootView;
    private EditText etUserName;
    private TextInputLayout etUserNameLayout;
    /**
     * Default of 2, replaced by username_min_chars when the section JSON loads.
     */
    private int minChars = 2;
    /**
     * A regular expression the whole name must match; null or empty skips this check.
     */
    private String allowedCharSet = null;

    private OnCreateChatUserDialogListener onCreateChatUserDialogListener;

    public CreateChatUserBottomSheetDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chat_user_fragment, container);
        // If the section lookup or parsing throws, the error is printed and minChars and
        // allowedCharSet keep their defaults.
        try {
            UIUtils.setAppColor((TextView) rootView.findViewById(R.id.tvTitle));

            final SectionHandler.NewsSection videoChatSection = SectionHandler.findSectionByType(SectionHandler.SectionType.VIDEO_CHAT.code);
            final JSONObject videoChatInfo = new JSONObject(SectionTable.getInstance().getVideoChatInfo(videoChatSection.mSectionId));

            // optString gives "" for a missing key, which turns the pattern check off.
            allowedCharSet = videoChatInfo.optString("username_charset");
            final String userNameRulesStr = videoChatInfo.optString("username_rules");
            minChars = videoChatInfo.optInt("username_min_chars", 2);
            // maxChars only sets the counter limit; onClick checks just the minimum and the
            // pattern.
            final int maxChars = videoChatInfo.optInt("username_max_chars", 32);

            etUserName = rootView.findViewById(R.id.etUserName);
            etUserNameLayout = rootView.findViewById(R.id.etUserNameLayout);
            etUserNameLayout.setCounterMaxLength(maxChars);
            etUserNameLayout.setCounterTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            etUserNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            etUserNameLayout.setBoxStrokeColor(AppConfig.getAppColorScheme());

            // The layout's default rules text stays unless the JSON supplies its own.
            if (!TextUtils.isEmpty(userNameRulesStr)) {
                final TextView chatUserNameRules = rootView.findViewById(R.id.chatUserNameRules);
                chatUserNameRules.setText(userNameRulesStr);
            }

            final ImageButton btnSubmit = rootView.findViewById(R.id.btnSubmit);
            btnSubmit.setOnClickListener(this);
            UIUtils.setAppColor(btnSubmit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    public void setOnCreateChatUserDialogListener(OnCreateChatUserDialogListener onCreateChatUserDialogListener) {
        this.onCreateChatUserDialogListener = onCreateChatUserDialogListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            String userName = etUserName.getText().toString();
            // The name is not trimmed, so spaces count: with minChars 3, "ab" shows "Username must
            // be minimum 3 characters long" and " ab" passes.
            if (userName.length() < minChars) {
                Toast.makeText(rootView.getContext(), "Username must be minimum " + minChars + " characters long", Toast.LENGTH_LONG).show();
            } else if (!TextUtils.isEmpty(allowedCharSet) && !userName.matches(allowedCharSet)) {
                ((MFFragmentActivity) getActivity()).showToast(getString(R.string.userNameError));
                etUserNameLayout.setError(getString(R.string.userNameError));
                etUserName.selectAll();
            } else {
                // Saving comes before notifying, so ChatFragment reads the same name from
                // UserPrefs on its next start.
                UserPrefs.setChatUserName(userName);
                onCreateChatUserDialogListener.onUsernameCreated(userName);
                dismiss();
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (onCreateChatUserDialogListener != null) {
            onCreateChatUserDialogListener.onCancelled();
        }
        super.onCancel(dialog);
    }

    /**
     * Implemented by ChatFragment so it gets the chosen name or hears about a cancel.
     */
    public interface OnCreateChatUserDialogListener {

        void onUsernameCreated(String userName);

        void onCancelled();
    }
}
