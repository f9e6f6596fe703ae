package com.calvabex.iap;

import android.content.Context;

/**
 * In-app billing helper. Billing is not available in this build: nothing can be bought and
 * nothing counts as purchased.
 */
public class IabHelper {

    public IabHelper(Context context, String base64PublicKey) {
    }
}
