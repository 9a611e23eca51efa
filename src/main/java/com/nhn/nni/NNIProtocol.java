package com.nhn.nni;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Protocol helpers: each request carries a transaction id, which the server's answer repeats.
 */
public final class NNIProtocol {

    private static final AtomicInteger transId = new AtomicInteger();

    private NNIProtocol() {
    }

    /** The next transaction id, 1 to Integer.MAX_VALUE, then from 1 again. */
    public static int getTransId() {
        // Counting from 0, the first id is 1, and after Integer.MAX_VALUE it wraps to 1, so 0 and
        // negatives never appear.
        return transId.updateAndGet(id -> id == Integer.MAX_VALUE ? 1 : id + 1);
    }
}
