/*
 * Defines the SDK's error codes as shared PromotionError values, each pairing a negative code with
 * a message. Codes group by range: -1 and -101 for the vip domain and adid, the -1000s for API
 * calls, the -2000s for trigger and placement lookup, the -8000s for UI configuration and web UI
 * event handling, and the -9000s for JNI loading and web view start or load. The -8001 and -8002
 * entries carry a null message.
 */
package com.linecorp.pion.promotion.internal.callback;

import lombok.Data;

public class PromotionCallbackError {

    @Data
    public static class PromotionError {
        public PromotionError(int code,
                              String msg) {
            this.CODE = code;
            this.MESSAGE = msg;
        }

        /**
         * These public fields can be read directly as well as through the Lombok getters getCODE
         * and getMESSAGE.
         */
        public int CODE;
        public String MESSAGE;
    }

	/**
	 *  Status codes - Vip Domain fetch result
	 */
    public static PromotionError STATUS_ERROR_VIP_LOAD_FAILED = new PromotionError(-1, "Acquiring vip domain failed.");
    public static PromotionError STATUS_ERROR_ADID_SAVE_FAILED = new PromotionError(-101, "Failed to save adid.");

	/**
	 *  Status codes - API Call result
	 */
    public static PromotionError STATUS_ERROR_UNAVAILABLE_NETWORK_CONNECTION = new PromotionError(-1000, "Unavailable network connection.");
    public static PromotionError STATUS_ERROR_SERVER_FAILED = new PromotionError(-1001, "Failed because of server error.");
    public static PromotionError STATUS_ERROR_INVALID_PARAMETERS = new PromotionError(-1002, "Invalid parameters in calling API.");
    public static PromotionError STATUS_ERROR_NOT_INITIALIZED_EXCEPTION = new PromotionError(-1003, "PromotionSDK is not initialized.");
    public static PromotionError STATUS_ERROR_THIRD_PARTY_INITIALIZE_FAILED = new PromotionError(-1004, "Third party SDK initialize failed.");
    public static PromotionError STATUS_ERROR_JSON_FAILED = new PromotionError(-1005, "JSON processing failed.");
    public static PromotionError STATUS_ERROR_DB_ACCESS_FAILED = new PromotionError(-1006, "Database access failed.");
    /**
     * -1999 closes the API call range and is the code used for an unknown exception.
     */
    public static PromotionError STATUS_ERROR_UNKNOWN_EXCEPTION = new PromotionError(-1999, "Unknown exception.");

	/**
	 *  Status codes - Trigger Preloading/Display result
	 */
    public static PromotionError STATUS_ERROR_TRIGGER_NOT_FOUND = new PromotionError(-2001, "Trigger not found.");
    public static PromotionError STATUS_ERROR_PLACEMENT_NOT_FOUND = new PromotionError(-2002, "Placement not found.");
    /**
     * These web view codes are listed with the trigger results, but they use the -9000 range, next
     * to the JNI load code -9001.
     */
    public static PromotionError STATUS_ERROR_START_WEBVIEW_FAILED = new PromotionError(-9002, "Start WebView Activity failed.");
    public static PromotionError STATUS_ERROR_WEBVIEW_LOAD_FAILED = new PromotionError(-9003, "WebView load url failed.");

	/**
	 *  UI Configuration result
	 */
    public static PromotionError STATUS_ERROR_UI_CONFIGURATION_FAILED = new PromotionError(-8001, null);

    /**
     *
     *  Initialization(Load JNI Lib.) result
     */
    public static PromotionError STATUS_ERROR_LOAD_JNI_LIB_FAILED = new PromotionError(-9001, "Initialize PromotionSDK JNI lib failed.");

    /**
     *
     *  WebUI Event Handler result
     */
    public static PromotionError STATUS_ERROR_WEB_UI_EVENT_HANDLER_FAILED = new PromotionError(-8002, null);
}
