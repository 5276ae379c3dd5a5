package com.ixsadex.apollo.security;

/**
 * The keys tokens are signed and verified with.
 */
public class KeyRing {

    private final String encodedSigningKey;

    public KeyRing(String encodedSigningKey) {
        this.encodedSigningKey = encodedSigningKey;
    }

    /**
     * The HS256 signing key, base64-encoded.
     */
    public String getEncodedSigningKey() {
        return encodedSigningKey;
    }
}
