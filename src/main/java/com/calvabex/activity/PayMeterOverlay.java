package com.calvabex.activity;

/**
 * The pay meter shown over paid content. Screens that show it implement its listener.
 */
public class PayMeterOverlay {

    public interface OnPaymeterDialogClosedListener {
        /** bResult is true when the user chose to log in or subscribe. */
        void OnPaymeterDialogClosed(boolean bResult);

        void OnAllFreeUsed();
    }
}
