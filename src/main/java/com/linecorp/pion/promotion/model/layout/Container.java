/*
 * Holds one view group's style and fills it key by key from a UI configuration.
 */
package com.linecorp.pion.promotion.model.layout;

import com.linecorp.pion.promotion.exception.ConfigurationException;

import lombok.Data;

/**
 * A view group of the screen: size in dp, background and border colours, border width and corner
 * radius in dp.
 */
@Data
public class Container {
    private Integer width;
    private Integer height;
    private String backgroundColor;
    private String borderColor;
    private Integer borderWidth;
    private Integer cornerRadius;

    /**
     * Size, border width and corner radius go through Layout.toInteger, so 12 or "12" both give 12
     * while 12.5 throws NumberFormatException; colours are kept as text. A null value throws
     * NullPointerException, and any other key throws ConfigurationException.
     */
    public void checkAndSetProperty(String key, Object value) throws ConfigurationException {
        switch (key) {
            case "width": width = Layout.toInteger(value); break;
            case "height": height = Layout.toInteger(value); break;
            case "backgroundColor": backgroundColor = value.toString(); break;
            case "borderColor": borderColor = value.toString(); break;
            case "borderWidth": borderWidth = Layout.toInteger(value); break;
            case "cornerRadius": cornerRadius = Layout.toInteger(value); break;
            default: throw new ConfigurationException("Unknown property of container : " + key);
        }
    }
}
