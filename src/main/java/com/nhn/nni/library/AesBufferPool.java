package com.nhn.nni.library;

import com.nhn.nni.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The socket's buffers: packets waiting to be written, and the received bytes, which are cut into
 * whole packets, decrypted and parsed into the JSON packets handed on.
 */
public final class AesBufferPool {

    /** A length prefix past this is not a packet of this protocol: the received bytes are dropped. */
    static final int MAX_PACKET_SIZE = 1 << 20;

    private static AesBufferPool instance;

    private final ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
    private final ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();
    private final List<JSONObject> packets = new ArrayList<JSONObject>();

    private AesBufferPool() {
    }

    public static synchronized AesBufferPool getInstance() {
        if (instance == null) {
            instance = new AesBufferPool();
        }
        return instance;
    }

    public synchronized void addSendBuffer(byte[] packet) {
        sendBuffer.write(packet, 0, packet.length);
    }

    /** Takes every queued byte, or null when nothing waits. */
    public synchronized byte[] getSendBuffer() {
        if (sendBuffer.size() == 0) {
            return null;
        }
        byte[] data = sendBuffer.toByteArray();
        sendBuffer.reset();
        return data;
    }

    public synchronized void addRecvBuffer(byte[] chunk) {
        recvBuffer.write(chunk, 0, chunk.length);
    }

    /**
     * The JSON packets received so far: every whole packet in the received bytes is taken out and
     * parsed; an unfinished one stays for the next chunk. A packet that does not decrypt or parse is
     * logged and skipped.
     */
    public synchronized List<JSONObject> getJsonPacketLists() {
        byte[] data = recvBuffer.toByteArray();
        int offset = 0;
        while (data.length - offset >= AesPacket.HEADER_SIZE) {
            int length = ByteBuffer.wrap(data, offset, AesPacket.HEADER_SIZE).getInt();
            if (length <= 0 || length > MAX_PACKET_SIZE) {
                Logger.e("AesBufferPool: bad packet length " + length + ", received bytes dropped");
                // Once a prefix is out of range there is no way to find the next packet boundary,
                // so everything received is dropped.
                offset = data.length;
                break;
            }
            // Example: 50 bytes are buffered and the first prefix is 33, so the 37-byte packet is
            // taken. The 13 bytes left hold a prefix but only 9 body bytes, so the loop stops and
            // they wait for the next chunk.
            if (data.length - offset - AesPacket.HEADER_SIZE < length) {
                break;
            }
            byte[] packet = new byte[AesPacket.HEADER_SIZE + length];
            System.arraycopy(data, offset, packet, 0, packet.length);
            offset += packet.length;
            try {
                packets.add(JsonTranslator.toJson(AesPacket.getInstance().decryptPacket(packet)));
            } catch (Exception e) {
                Logger.e("AesBufferPool: packet skipped", e);
            }
        }
        // The unused tail is written back, so a packet split across reads is completed by the next
        // addRecvBuffer.
        recvBuffer.reset();
        recvBuffer.write(data, offset, data.length - offset);
        return new ArrayList<JSONObject>(packets);
    }

    public synchronized void removeAllPacketLists() {
        packets.clear();
    }

    public synchronized void clearBufferPool() {
        sendBuffer.reset();
        recvBuffer.reset();
        packets.clear();
    }
}
