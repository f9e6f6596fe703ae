package com.calvabex.activity;

import android.os.Bundle;

import com.calvabex.utils.AppConfig;

/**
 * Subscription offer shown in place of the login page when in-app purchases are used: the
 * publisher's subscription page (config SUBSCRIPTION_URL) in the in-app browser. Extra
 * "CallerActivity": the class of the screen that opened it.
 */
public class SubscriptionPromptWebview extends Webkit {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("WebKitUrl", AppConfig.getSubscriptionUrl());
        getIntent().putExtra("Title", "Subscribe");
        super.onCreate(savedInstanceState);
    }
}
