package com.nhn.nni.library;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * The client's side of the key exchange: an RSA key pair whose public modulus and exponent are sent
 * as text in {@link #getStringRadix()}, and the decryption of the server's answer (the session key,
 * RSA/ECB/PKCS1Padding-encrypted, as a number in the radix the answer names).
 */
public final class RsaCrypto {

    static final int KEY_SIZE = 1024;
    static final int RADIX = 16;
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static RsaCrypto instance;

    private KeyPair keyPair;

    private RsaCrypto() {
    }

    public static synchronized RsaCrypto getInstance() {
        if (instance == null) {
            instance = new RsaCrypto();
        }
        return instance;
    }

    /** Makes a new key pair; the previous one is dropped. */
    public synchronized void createKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        keyPair = generator.generateKeyPair();
    }

    public synchronized String getPublicKeyModulus() {
        return keyPair == null ? "" : ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(RADIX);
    }

    public synchronized String getPublicKeyExponent() {
        return keyPair == null ? "" : ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toString(RADIX);
    }

    public int getStringRadix() {
        return RADIX;
    }

    /** Decrypts a number written in the radix with the private key. */
    public synchronized byte[] decrypt(String data, int radix) throws GeneralSecurityException {
        if (keyPair == null) {
            throw new GeneralSecurityException("no key pair");
        }
        // The RSA block is as long as the modulus in bytes: 1024 bits gives (1024 + 7) / 8 = 128.
        int size = (((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() + 7) / 8;
        byte[] number = new BigInteger(data, radix).toByteArray();
        byte[] block = new byte[size];
        // toByteArray may add a leading zero sign byte, so 129 bytes with a zero first byte still
        // fit; anything longer is too big for the key.
        if (number.length > size + 1 || (number.length == size + 1 && number[0] != 0)) {
            throw new GeneralSecurityException("longer than the modulus");
        }
        int copy = Math.min(number.length, size);
        // The number is right-aligned in the block: a 126-byte value gets two zero bytes in front,
        // and a 129-byte value loses its sign byte.
        System.arraycopy(number, number.length - copy, block, size - copy, copy);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return cipher.doFinal(block);
    }
}
