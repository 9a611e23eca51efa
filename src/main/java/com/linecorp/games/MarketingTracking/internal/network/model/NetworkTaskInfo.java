/*
 * Describes one network request: URL, method, optional parameter and header maps, and two
 * timeouts. Instances are meant to be made through the nested builder, which tracks whether each
 * timeout was set and falls back to 3000 for any that was not. The constructor rejects a null URL,
 * so a builder whose url was never set fails at build time. The maps are stored as given, not
 * copied.
 */
package com.linecorp.games.MarketingTracking.internal.network.model;

import java.util.Map;

/** 網路連線的任務 */
public class NetworkTaskInfo {
    /**
     * Request method; nothing here defaults it, so it stays null unless the builder's method is
     * called.
     */
    public enum Method {
        POST,
        GET
    }

    public static NetworkTaskInfoBuilder builder() {
        return new NetworkTaskInfoBuilder();
    }

    /**
     * Fallback values used by build only when the matching builder setter was never called.
     */
    private static int getDefaultReadTimeout() {
        return 3000;
    }

    private static int getDefaultConnectionTimeout() {
        return 3000;
    }

    /**
     * Only url is checked; the maps and method may be null, and the timeouts are taken as given,
     * including zero or negatives.
     */
    public NetworkTaskInfo(Map<String, String> requestParams, Map<String, String> headers, int readTimeout, int connectionTimeout, Method method, String url) {
        if (url == null) {
            throw new NullPointerException("url");
        } else {
            this.requestParams = requestParams;
            this.headers = headers;
            this.readTimeout = readTimeout;
            this.connectionTimeout = connectionTimeout;
            this.method = method;
            this.url = url;
        }
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public Method getMethod() {
        return this.method;
    }

    public String getUrl() {
        return this.url;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public Map<String, String> getRequestParams() {
        return this.requestParams;
    }

    public String toString() {
        return "NetworkTaskInfo(requestParams=" + this.getRequestParams() + ", headers=" + this.getHeaders() + ", readTimeout=" + this.getReadTimeout() + ", connectionTimeout=" + this.getConnectionTimeout() + ", method=" + this.getMethod() + ", url=" + this.getUrl() + ")";
    }

    /**
     * Package-private fields, so classes in this package can read or change them directly,
     * bypassing the getters.
     */
    Map<String, String> requestParams;
    Map<String, String> headers;
    int readTimeout;
    int connectionTimeout;
    Method method;
    String url;


    public static class NetworkTaskInfoBuilder {
        private Map<String, String> requestParams;
        private Map<String, String> headers;
        /**
         * Flags separate "not set" from an explicit value: readTimeout(0) stores 0 with the flag
         * true, so build keeps 0 instead of the default.
         */
        private boolean hasReadTimeout;
        private int readTimeout;
        private boolean hasConnectionTimeout;
        private int connectionTimeout;
        private Method method;
        private String url;

        NetworkTaskInfoBuilder() {
        }

        /**
         * Example: with only url and readTimeout(5000) set, the result has readTimeout 5000 and
         * connectionTimeout 3000 from the default; without url the constructor throws
         * NullPointerException.
         */
        public NetworkTaskInfo build() {
            return new NetworkTaskInfo(this.requestParams, this.headers, this.hasReadTimeout ? readTimeout
                    : getDefaultReadTimeout(), this.hasConnectionTimeout ? connectionTimeout
                    : getDefaultConnectionTimeout(), this.method, this.url);
        }

        public NetworkTaskInfoBuilder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            this.hasConnectionTimeout = true;
            return this;
        }


        public NetworkTaskInfoBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public NetworkTaskInfoBuilder method(Method method) {
            this.method = method;
            return this;
        }

        public NetworkTaskInfoBuilder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            this.hasReadTimeout = true;
            return this;
        }

        public NetworkTaskInfoBuilder requestParams(Map<String, String> requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        /**
         * Shows the raw timeout fields, so an unset timeout prints as 0 here even though build
         * would use 3000.
         */
        public String toString() {
            return "NetworkTaskInfo.NetworkTaskInfoBuilder(requestParams=" + this.requestParams + ", headers=" + this.headers + ", readTimeout=" + this.readTimeout + ", connectionTimeout=" + this.connectionTimeout + ", method=" + this.method + ", url=" + this.url + ")";
        }

        public NetworkTaskInfoBuilder url(String url) {
            this.url = url;
            return this;
        }
    }
}
