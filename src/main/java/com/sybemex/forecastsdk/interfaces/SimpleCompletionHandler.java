package com.sybemex.forecastsdk.interfaces;

/**
 * Told when an operation that cannot fail has ended.
 */
@FunctionalInterface
public interface SimpleCompletionHandler {
    void onSuccess();
}
