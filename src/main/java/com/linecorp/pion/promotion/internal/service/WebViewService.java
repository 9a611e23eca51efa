package com.linecorp.pion.promotion.internal.service;

/**
 * The stored promotions of each trigger (the webview table).
 */
public interface WebViewService {
}
