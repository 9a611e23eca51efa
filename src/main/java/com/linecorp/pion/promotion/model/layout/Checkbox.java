/*
 * Fills the checkbox style from one configuration key and value at a time.
 */
package com.linecorp.pion.promotion.model.layout;

import com.linecorp.pion.promotion.exception.ConfigurationException;

import lombok.Data;

/**
 * The "don't show today" checkbox: text colour and size in sp (its text is localized).
 */
@Data
public class Checkbox {
    private String textColor;
    private Integer textSize;

    /**
     * textSize must parse as a whole number via Layout.toInteger; colour text is stored unchecked
     * until Color.parseColor runs at display. Unknown keys throw ConfigurationException.
     */
    public void checkAndSetProperty(String key, Object value) throws ConfigurationException {
        switch (key) {
            case "textColor": textColor = value.toString(); break;
            case "textSize": textSize = Layout.toInteger(value); break;
            default: throw new ConfigurationException("Unknown property of checkbox : " + key);
        }
    }
}
