package com.mellarel.security.fidoauthenticators;

/** UAF public key encoding (FIDO registry value). */
enum FidoPublicKeyEncoding {
    ALG_KEY_ECC_X962_RAW(0x0100);

    final int value;

    FidoPublicKeyEncoding(int value) {
        this.value = value;
    }
}
