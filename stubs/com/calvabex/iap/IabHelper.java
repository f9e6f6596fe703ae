package com.calvabex.iap;

import android.content.Context;

/**
 * Stand-in for the in-app billing helper over Google Play billing (a billing service that is not
 * rebuilt): nothing can be bought and nothing counts as purchased.
 */
public class IabHelper {

    public IabHelper(Context context, String base64PublicKey) {
    }
}
