package com.nhn.nni.library;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A packet's JSON as the bytes that are encrypted (UTF-8 text), and back.
 */
public final class JsonTranslator {

    private JsonTranslator() {
    }

    /** The packet's UTF-8 bytes, or null for no packet. */
    public static byte[] toBytes(JSONObject packet) {
        return packet == null ? null : packet.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static JSONObject toJson(byte[] data) throws JSONException {
        // Text that is not a JSON object throws JSONException, which AesBufferPool catches to skip
        // that packet.
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
