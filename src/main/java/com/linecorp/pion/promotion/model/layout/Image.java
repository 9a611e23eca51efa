/*
 * Holds a title image's size and drawable name, set one key at a time.
 */
package com.linecorp.pion.promotion.model.layout;

import com.linecorp.pion.promotion.exception.ConfigurationException;

import lombok.Data;

/**
 * An image of the screen: size in dp and drawable name.
 */
@Data
public class Image {
    private Integer width;
    private Integer height;
    private String image;

    /**
     * image is a drawable name resolved later by PromotionActivity.drawable; width and height are
     * parsed as integers, and unknown keys throw ConfigurationException.
     */
    public void checkAndSetProperty(String key, Object value) throws ConfigurationException {
        switch (key) {
            case "width": width = Layout.toInteger(value); break;
            case "height": height = Layout.toInteger(value); break;
            case "image": image = value.toString(); break;
            default: throw new ConfigurationException("Unknown property of image : " + key);
        }
    }
}
