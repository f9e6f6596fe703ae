package com.calvabex.activity;

/**
 * Subscription offer shown in place of the login page when in-app purchases are used. Extra
 * "CallerActivity": the class of the screen that opened it.
 * Placeholder: the offer page is not shown yet; the screen is empty and Back closes it.
 */
public class SubscriptionPromptWebview extends MFFragmentActivity {
}
