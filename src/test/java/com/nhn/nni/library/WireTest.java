/*
 * Checks the push wire format by building packets with the AesPacket singleton and feeding them
 * back through the AesBufferPool singleton. The first test frames two JSON messages and splits
 * their joined bytes at awkward offsets. It checks that a message comes out only once all of its
 * bytes have arrived, and that the send queue returns everything queued as one array and then
 * null. The second test plays the server side of the RSA exchange with the JDK cipher and checks
 * that the session key changes packets only once it is switched on. setUp resets the singletons so
 * one test's key state cannot reach the other.
 */
package com.nhn.nni.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nhn.PushTesting;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/** The wire: packet framing and AES encryption round trip, and the RSA session key exchange. */
@RunWith(RobolectricTestRunner.class)
public class WireTest {

    @Before
    public void setUp() throws Exception {
        PushTesting.reset();
    }

    /**
     * createPacket leaves its result in the shared instance for getPacketBytes to read, so the two
     * calls must stay together.
     */
    private static byte[] packet(JSONObject json) {
        AesPacket.getInstance().createPacket(JsonTranslator.toBytes(json));
        return AesPacket.getInstance().getPacketBytes();
    }

    @Test
    public void packetsAreFramedEncryptedAndReassembledFromChunks() throws Exception {
        byte[] first = packet(new JSONObject().put("command", 3400).put("transid", 1));
        byte[] second = packet(new JSONObject().put("command", 3589).put("transid", 2).put("text", "héllo"));
        // The first four bytes are a big-endian int, ByteBuffer's default order, counting the
        // bytes after them. For example, a 40-byte packet starts with 36.
        assertEquals(first.length - 4, ByteBuffer.wrap(first).getInt());
        assertEquals(0, first[4]); // the built-in key
        // ISO-8859-1 maps each byte to one char, so the digits 3589 could appear in this string
        // only if the body went out unencrypted.
        assertTrue(!new String(second, "ISO-8859-1").contains("3589"));

        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        AesBufferPool pool = AesBufferPool.getInstance();
        pool.addRecvBuffer(Arrays.copyOfRange(both, 0, 3)); // not even a length yet
        assertTrue(pool.getJsonPacketLists().isEmpty());
        // The cut falls 10 bytes into the second packet. The pool has to emit the first packet and
        // hold the start of the second, including its length, until the rest arrives.
        pool.addRecvBuffer(Arrays.copyOfRange(both, 3, first.length + 10));
        List<JSONObject> packets = pool.getJsonPacketLists();
        assertEquals(1, packets.size());
        assertEquals(3400, packets.get(0).getInt("command"));
        // Emptying the delivered list means the next check counts only the second packet.
        pool.removeAllPacketLists();
        pool.addRecvBuffer(Arrays.copyOfRange(both, first.length + 10, both.length));
        packets = pool.getJsonPacketLists();
        assertEquals(1, packets.size());
        // The accented text survives the round trip, so both directions encode the body's bytes
        // the same way.
        assertEquals("héllo", packets.get(0).getString("text"));

        pool.addSendBuffer(first);
        pool.addSendBuffer(second);
        // Queued sends come back joined in order as one array. The queue is then empty, as the
        // null from the next call shows.
        assertArrayEquals(both, pool.getSendBuffer());
        assertEquals(null, pool.getSendBuffer());
    }

    @Test
    public void theSessionKeyFromTheRsaExchangeEncryptsOnceTurnedOn() throws Exception {
        RsaCrypto rsa = RsaCrypto.getInstance();
        // createKey has to run before the public key's modulus and exponent can be read.
        rsa.createKey();
        // The key parts arrive as strings in this radix, and the encrypted session key is sent
        // back in the same radix.
        int radix = rsa.getStringRadix();
        // the server's side: a session key encrypted for the client's public key
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(rsa.getPublicKeyModulus(), radix), new BigInteger(rsa.getPublicKeyExponent(), radix)));
        byte[] sessionKey = "0123456789abcdef".getBytes("US-ASCII");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // new BigInteger(1, ...) reads the cipher bytes as a positive number, so a top bit set in
        // the first byte does not make the value negative.
        String sent = new BigInteger(1, cipher.doFinal(sessionKey)).toString(radix);

        AesPacket aes = AesPacket.getInstance();
        // The 16 decrypted bytes become the new session key, but installing the key alone does not
        // switch packets over to it.
        aes.setNewSecretKey(rsa.decrypt(sent, radix));
        assertEquals(0, packet(new JSONObject().put("command", 3566))[4]); // not in use yet
        aes.setAesSecretKey(true);
        byte[] keyed = packet(new JSONObject().put("command", 3587));
        // Byte 4 becomes 1 once the session key is in use. decryptPacket takes the whole framed
        // packet, length prefix included.
        assertEquals(1, keyed[4]);
        assertEquals(3587, JsonTranslator.toJson(aes.decryptPacket(keyed)).getInt("command"));

        // the same bytes under another session key do not decrypt
        aes.setNewSecretKey("fedcba9876543210".getBytes("US-ASCII"));
        AesBufferPool pool = AesBufferPool.getInstance();
        pool.addRecvBuffer(keyed);
        // A packet that fails to decrypt under the current key is dropped without an exception, so
        // the list stays empty.
        assertTrue(pool.getJsonPacketLists().isEmpty());
    }
}
