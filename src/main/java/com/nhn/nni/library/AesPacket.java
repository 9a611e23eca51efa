package com.nhn.nni.library;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's packet: a 4-byte big-endian length of the rest, one byte naming the key (0: the
 * protocol's built-in key, 1: the session key from the key exchange), a 16-byte IV and the
 * AES/CBC/PKCS5Padding encryption of the JSON bytes. Sending uses the session key once
 * {@link #setAesSecretKey(boolean)} turned it on; a received packet is read with the key it names.
 */
public final class AesPacket {

    /** The length prefix; the key byte and IV follow it. */
    public static final int HEADER_SIZE = 4;
    static final int IV_SIZE = 16;
    static final byte KEY_DEFAULT = 0;
    static final byte KEY_SESSION = 1;
    /** The protocol's built-in key, used until a session key is in use. */
    static final byte[] DEFAULT_KEY = "NNI-packet-key-0".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static AesPacket instance;

    private final SecureRandom random = new SecureRandom();
    private byte[] secretKey;
    private boolean useSecretKey;
    private byte[] packetBytes;

    private AesPacket() {
    }

    public static synchronized AesPacket getInstance() {
        if (instance == null) {
            instance = new AesPacket();
        }
        return instance;
    }

    /** Encrypts the data into a packet, kept for {@link #getPacketBytes()}. */
    public synchronized void createPacket(byte[] data) {
        // With the switch on but no key stored yet, sending falls back to the built-in key and
        // marks the packet 0.
        boolean session = useSecretKey && secretKey != null;
        byte[] iv = new byte[IV_SIZE];
        // Each packet gets a fresh random IV, carried unencrypted after the key byte so the reader
        // can decrypt.
        random.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, session ? secretKey : DEFAULT_KEY, iv, data);
        // Example: 20 data bytes pad to 32 under PKCS5, so the prefix holds 1 + 16 + 32 = 49 and
        // the packet is 53 bytes long.
        ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + 1 + IV_SIZE + encrypted.length);
        packet.putInt(1 + IV_SIZE + encrypted.length);
        packet.put(session ? KEY_SESSION : KEY_DEFAULT);
        packet.put(iv);
        packet.put(encrypted);
        packetBytes = packet.array();
    }

    /** The packet built by the last {@link #createPacket(byte[])}. */
    public synchronized byte[] getPacketBytes() {
        return packetBytes;
    }

    /** Decrypts one whole packet (length prefix included) with the key it names. */
    public synchronized byte[] decryptPacket(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        int length = buffer.getInt();
        // The prefix must match the bytes actually given and leave room for the key byte and IV;
        // otherwise the reads below would run past the array.
        if (length != packet.length - HEADER_SIZE || length < 1 + IV_SIZE) {
            throw new IllegalArgumentException("bad packet length " + length);
        }
        byte key = buffer.get();
        byte[] iv = new byte[IV_SIZE];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        // A packet marked with the session key can't be read before setNewSecretKey, whatever
        // setAesSecretKey was set to.
        if (key == KEY_SESSION && secretKey == null) {
            throw new IllegalStateException("packet under a session key before any key exchange");
        }
        return crypt(Cipher.DECRYPT_MODE, key == KEY_SESSION ? secretKey : DEFAULT_KEY, iv, encrypted);
    }

    /** The session key from the key exchange; sending uses it once turned on. */
    public synchronized void setNewSecretKey(byte[] key) {
        // 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes; the clone keeps
        // later changes to the caller's array out of the stored key.
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new IllegalArgumentException("not an AES key");
        }
        secretKey = key.clone();
    }

    /** Turns sending under the session key on (key reset) or off (a new connection starts unkeyed). */
    public synchronized void setAesSecretKey(boolean useSecretKey) {
        this.useSecretKey = useSecretKey;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
