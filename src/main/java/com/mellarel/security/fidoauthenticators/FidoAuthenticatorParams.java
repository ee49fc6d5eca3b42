/*
 * Bundles one authenticator's fixed properties; the aaid, version, algorithm and key encoding are
 * written into the assertion TLVs.
 */
package com.mellarel.security.fidoauthenticators;

/** What an authenticator is: its AAID, version, algorithms and key protection. */
class FidoAuthenticatorParams {
    final byte[] aaid;
    /**
     * Written little-endian as the first two bytes of ASSERTION_INFO.
     */
    final short version;
    final FidoAuthenticationAlgorithm authenticationAlgorithm;
    final FidoPublicKeyEncoding publicKeyEncoding;
    final boolean isKeyEncryptionRequired;
    /**
     * FidoASM.isUserVerifying reports the fingerprint authenticator as verifying only when this is
     * true.
     */
    final boolean isUserAuthenticationRequired;

    FidoAuthenticatorParams(byte[] aaid, short version, FidoAuthenticationAlgorithm authenticationAlgorithm,
                            FidoPublicKeyEncoding publicKeyEncoding, boolean isKeyEncryptionRequired,
                            boolean isUserAuthenticationRequired) {
        this.aaid = aaid;
        this.version = version;
        this.authenticationAlgorithm = authenticationAlgorithm;
        this.publicKeyEncoding = publicKeyEncoding;
        this.isKeyEncryptionRequired = isKeyEncryptionRequired;
        this.isUserAuthenticationRequired = isUserAuthenticationRequired;
    }
}
