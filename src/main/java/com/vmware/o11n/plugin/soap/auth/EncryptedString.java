/*
 * Keeps a secret only in encrypted form. The constructor and setValue store the EncryptHelper
 * ciphertext, and getValue decrypts it again on each call, so the plaintext is never held in a
 * field.
 */
package com.vmware.o11n.plugin.soap.auth;

import ch.dunes.util.EncryptHelper;

import java.io.Serializable;

/**
 * Wrapper for keeping secrets in memory
 */
public final class EncryptedString implements Serializable {
    private static final long serialVersionUID = -8227657331683946227L;

    private String crypttext;

    public EncryptedString(String value) {
        setValue(value);
    }

    public String getValue() {
        return decrypt(crypttext);
    }

    public void setValue(String value) {
        this.crypttext = encrypt(value);
    }

    private String encrypt(String plaintext) {
        return EncryptHelper.encrypt(plaintext);
    }

    private String decrypt(String crypttext) {
        return EncryptHelper.decrypt(crypttext);
    }
}
