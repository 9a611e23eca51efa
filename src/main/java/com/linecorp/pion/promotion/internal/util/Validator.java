/*
 * Static null and emptiness checks for request parameters and argument lists. checkParamNull
 * gathers every offending map key and throws once with all of them. The other helpers return
 * either a boolean or the first offending key from alternating key/value arguments.
 */
package com.linecorp.pion.promotion.internal.util;

import android.text.TextUtils;

import com.linecorp.pion.promotion.exception.RequestParameterNullException;

import java.util.Map;

public class Validator {


    /**
     * Example: with entries a → "", b → "x" and c → null, the exception message is "Please check
     * again: a  c  ", with two spaces after each key, in the map's iteration order. An empty map
     * passes.
     */
    public static void checkParamNull(Map<String, String> param) throws RequestParameterNullException {
        String paramNull = "";
        for (Map.Entry<String, String> entry : param.entrySet()) {

            String value = entry.getValue();
            String key = entry.getKey();

            boolean isEmpty = false;

            if (value == null || TextUtils.isEmpty(value)) {
                isEmpty = true;
            }

            if (isEmpty) {
                paramNull = paramNull + key + "  ";
            }
        }

        if (!"".equals(paramNull)) {
            throw new RequestParameterNullException("Please check again: " + paramNull);
        }

    }

    // return whether there are one or more null objects in input
    public static boolean includeNull(Object ... objects) {
        for (Object object: objects) {
            if (object == null) {
                return true;
            }
        }

        return false;
    }

    // return whether there are one or more null objects or empty strings in input
    public static boolean includeNullObjectOrEmptyString(Object ... objects) {
        for (Object object: objects) {
            if (object == null) {
                return true;
            }

            // Only Strings are checked for emptiness; an empty collection or any other non-null
            // object counts as present.
            if(object instanceof String && object.equals("")){
                return true;
            }
        }

        return false;
    }

    // input is key/value pairs; returns the first key whose value is null or an empty string
    public static String includeNullObjectOrEmptyStringKeysAndObjects(Object ... objects) {
        // Reads pairs at even indexes. A trailing key without a value is ignored, and a pair whose
        // key is null or not a String is skipped. Example: ("a", 1, "b", "") returns "b"; ("a", 1)
        // returns null.
        int i = 0;
        while (i + 1 < objects.length) {
            if (objects[i] != null && objects[i] instanceof String) {
                String key = (String) objects[i];
                Object object = objects[i + 1];
                if (object == null) {
                    return key;
                }
                if (object instanceof String && object.equals("")) {
                    return key;
                }
            }
            i += 2;
        }

        return null;
    }
}
