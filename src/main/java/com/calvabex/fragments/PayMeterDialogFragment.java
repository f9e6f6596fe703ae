package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;

/**
 * Pay meter: tells the user how much free content is left and offers a login. Dismissing it
 * counts a free item if one is left and reports onPaymeterDismissed; the login button reports
 * onLoginButtonClicked instead.
 */
public class PayMeterDialogFragment extends DialogFragment {

    public static final String TAG = "PayMeterDialogFragment";

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();

        void onPaymeterDismissed();
    }

    private OnPaymeterDialogEventListener eventListener;

    /**
     * Returns this dialog, so that it can be shown in the same statement.
     */
    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        eventListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.paymeter_dialog, container, false);
        int left = PaymeterModel.getInstance().getFreeContentLeft();
        ((TextView) root.findViewById(R.id.paymeterText)).setText(left > 1
                ? "You have " + left + " free items left. Log in to read without limits."
                : left == 1 ? "This is your last free item. Log in to read without limits."
                : "You have used all your free items. Log in to continue.");
        root.findViewById(R.id.paymeterClose).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.paymeterLogin).setOnClickListener(v -> {
            OnPaymeterDialogEventListener listener = eventListener;
            eventListener = null;
            dismiss();
            if (listener != null) {
                listener.onLoginButtonClicked();
            }
        });
        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (eventListener != null) {
            // Going on to the last free item counts it, so that the next one finds none left.
            if (PaymeterModel.getInstance().canUseFreeContent()) {
                PaymeterModel.getInstance().incrementFreeContentUsedCount();
            }
            eventListener.onPaymeterDismissed();
            eventListener = null;
        }
    }
}
