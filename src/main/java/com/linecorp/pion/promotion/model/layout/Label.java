/*
 * Holds a title label's text and style, set one configuration key at a time.
 */
package com.linecorp.pion.promotion.model.layout;

import com.linecorp.pion.promotion.exception.ConfigurationException;

import lombok.Data;

/**
 * A text of the screen: text, colour, size in sp and style (normal, bold, italic).
 */
@Data
public class Label {
    private String text;
    private String textColor;
    private Integer textSize;
    private String textStyle;

    /**
     * textStyle accepts any text here; PromotionActivity.applyLabel treats only "bold" and
     * "italic" specially and everything else as normal. textSize is parsed as an integer; unknown
     * keys throw ConfigurationException.
     */
    public void checkAndSetProperty(String key, Object value) throws ConfigurationException {
        switch (key) {
            case "text": text = value.toString(); break;
            case "textColor": textColor = value.toString(); break;
            case "textSize": textSize = Layout.toInteger(value); break;
            case "textStyle": textStyle = value.toString(); break;
            default: throw new ConfigurationException("Unknown property of label : " + key);
        }
    }
}
