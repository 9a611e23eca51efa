/*
 * Holds the style of the close or back button, set one configuration key at a time.
 */
package com.linecorp.pion.promotion.model.layout;

import com.linecorp.pion.promotion.exception.ConfigurationException;

import lombok.Data;

/**
 * A button of the screen: size in dp, drawable name and background colour.
 */
@Data
public class ImageButton {
    private Integer width;
    private Integer height;
    private String image;
    private String backgroundColor;

    /**
     * Only width and height are parsed, via Layout.toInteger; image and backgroundColor are stored
     * as text and checked only when PromotionActivity applies them. Unknown keys throw
     * ConfigurationException.
     */
    public void checkAndSetProperty(String key, Object value) throws ConfigurationException {
        switch (key) {
            case "width": width = Layout.toInteger(value); break;
            case "height": height = Layout.toInteger(value); break;
            case "image": image = value.toString(); break;
            case "backgroundColor": backgroundColor = value.toString(); break;
            default: throw new ConfigurationException("Unknown property of image button : " + key);
        }
    }
}
