/*
 * Groups the styles of every screen view; PromotionActivity.applyLayout reads all ten, so each
 * must be set.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;

/**
 * The views of one promotion screen, each with the properties a UI configuration gives it.
 */
@Data
public class Layout {
    private Container window;
    private Container root;
    private Container webView;
    private Container header;
    private Container footer;
    private ImageButton closeButton;
    private ImageButton backButton;
    private Label titleLabel;
    private Image titleImage;
    private Checkbox showCheckbox;

    /**
     * Parses the text form: 14 or "14" gives 14, while 14.0 throws NumberFormatException.
     */
    static Integer toInteger(Object value) {
        return Integer.valueOf(value.toString());
    }
}
