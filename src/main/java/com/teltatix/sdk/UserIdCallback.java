package com.teltatix.sdk;

/**
 * Receives the advertising id, or null when none could be read.
 */
public interface UserIdCallback {
    void onResult(String adId);
}
