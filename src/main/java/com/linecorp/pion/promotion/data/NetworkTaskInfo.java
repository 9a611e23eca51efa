/*
 * Describes one HTTP request through the Lombok builder: URL, method, parameters, headers, SSL
 * flag and timeouts.
 */
package com.linecorp.pion.promotion.data;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Builder
@Getter
@ToString
public class NetworkTaskInfo {

    @Builder.Default
    boolean isSsl = defaultSsl();

    Map<String, String> requestParams;
    Map<String, String> headers;

    /**
     * Both timeouts default to 3 * 1000 = 3000 when the builder leaves them unset.
     */
    @Builder.Default
    int readTimeout = defaultReadTimeout();

    @Builder.Default
    int connectionTimeout = defaultConnectionTimeout();

    Method method;

    public enum Method {
        POST,
        GET
    }

    @NonNull
    String url;

    private static boolean defaultSsl() {return true;}

    private static int defaultReadTimeout() {
        return 3 * 1000;
    }

    private static int defaultConnectionTimeout() {
        return 3 * 1000;
    }
}
