package com.calvabex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;

/**
 * Asks the user (Android 12 and later) to let the app open its own web links: the positive button
 * opens the system's "open by default" settings for the app. The closed listener, if set, runs
 * when the sheet goes away.
 */
public class DomainVerificationPromptBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener onDialogClosedListener;

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        onDialogClosedListener = listener;
    }

    /**
     * True when, on Android 12 or later, at least one web domain the app declares is neither
     * verified nor selected by the user, so its links would not open in the app.
     */
    public static boolean isDomainVerificationNeeded(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        try {
            DomainVerificationManager manager = context.getSystemService(DomainVerificationManager.class);
            if (manager == null) {
                return false;
            }
            DomainVerificationUserState userState =
                    manager.getDomainVerificationUserState(context.getPackageName());
            if (userState == null) {
                return false;
            }
            for (Integer state : userState.getHostToStateMap().values()) {
                if (state == DomainVerificationUserState.DOMAIN_STATE_NONE) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(DomainVerificationPromptBottomSheetDialogFragment.class.getName(), e);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.domain_verification_prompt, container, false);
        root.findViewById(R.id.btnOpenLinkSettings).setOnClickListener(v -> {
            openLinkSettings();
            dismissAllowingStateLoss();
        });
        root.findViewById(R.id.btnNotNow).setOnClickListener(v -> dismissAllowingStateLoss());
        return root;
    }

    private void openLinkSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                    Uri.parse("package:" + requireContext().getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDialogClosedListener != null) {
            onDialogClosedListener.onDialogClosed();
            onDialogClosedListener = null;
        }
    }
}
