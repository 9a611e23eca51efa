/*
 * Contract for the per-trigger webview rows: choosing which templates to show and setting a row's
 * hide flag.
 */
package com.linecorp.pion.promotion.internal.service;

import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.model.Template;

import java.util.List;

/**
 * The stored promotions of each trigger (the webview table).
 */
public interface WebViewService {
    /**
     * Inserts or updates the row of each template and answers those to show: a hidden row is
     * skipped until the day of its last access has passed.
     */
    List<Template> saveAndSelectShowable(String triggerId, List<Template> templates) throws DBException;

    /**
     * Sets the stored hide value of one trigger and promotion row, such as Trigger.HIDE.
     */
    void updateWebViewHide(String triggerId, String promotionId, Integer hide) throws DBException;
}
