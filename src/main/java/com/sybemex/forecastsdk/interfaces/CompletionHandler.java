package com.sybemex.forecastsdk.interfaces;

/**
 * Told once when an operation ends, with its outcome.
 */
public interface CompletionHandler {
    void onSuccess();

    void onFailure(Throwable throwable);
}
