/*
 * Pairs an MKTErrorCode with a readable message; Lombok @Data generates its accessors, equals and
 * hashCode.
 */
package com.linecorp.games.MarketingTracking.data;

import lombok.Data;

@Data
public class MKTError {
    MKTErrorCode code;
    String message;

    public MKTError(MKTErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }
}
