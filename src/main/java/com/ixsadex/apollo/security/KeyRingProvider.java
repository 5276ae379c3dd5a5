/*
 * Reads the signing key once at construction and hands the same KeyRing to every caller.
 */
package com.ixsadex.apollo.security;

import java.util.Base64;

/**
 * Gives the key ring from the setting apollo.signing.key: a base64 key of at least 256 bits.
 */
public class KeyRingProvider {

    public static final String SIGNING_KEY_PROPERTY = "apollo.signing.key";

    static final String DEFAULT_SIGNING_KEY = "YXBvbGxvLWRlZmF1bHQtc2lnbmluZy1rZXktY2hhbmdlLW1lLWluLXByb2R1Y3Rpb24=";

    private final KeyRing keyRing;

    public KeyRingProvider() {
        String key = System.getProperty(SIGNING_KEY_PROPERTY, DEFAULT_SIGNING_KEY);
        // 32 decoded bytes make 256 bits, the HS256 minimum; a value that is not base64 fails
        // earlier with the decoder's IllegalArgumentException.
        if (Base64.getDecoder().decode(key).length < 32) {
            throw new IllegalArgumentException(SIGNING_KEY_PROPERTY + " must be a base64 key of at least 256 bits");
        }
        this.keyRing = new KeyRing(key);
    }

    public KeyRing get() {
        return keyRing;
    }
}
