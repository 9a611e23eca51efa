/*
 * Builds the board and poster layouts from a configuration JSON, for later lookup by frame type.
 * Each of the two sections is walked widget by widget. Every property value is checked by
 * validateProperty before it is handed to the widget's checkAndSetProperty. A later
 * setCustomConfiguration call layers a second JSON over the same Board and Poster objects, so only
 * the keys it contains change.
 */
package com.linecorp.pion.promotion.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.model.layout.Checkbox;
import com.linecorp.pion.promotion.model.layout.Container;
import com.linecorp.pion.promotion.model.layout.Image;
import com.linecorp.pion.promotion.model.layout.ImageButton;
import com.linecorp.pion.promotion.model.layout.Label;
import com.linecorp.pion.promotion.model.layout.Layout;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfigure {

    private final String logTag = "PION_Manager";

    private Board board;
    private Poster poster;

    /**
     * Both the "BOARD" and "POSTER" sections must exist. A missing one throws
     * ConfigurationException carrying the JSON error message, before any layout is created.
     */
    public LayoutConfigure(Context context, JSONObject configurationJson) throws ConfigurationException {
        JSONObject jsonBoard;
        JSONObject jsonPoster;

        try {
            jsonBoard = configurationJson.getJSONObject("BOARD");
            jsonPoster = configurationJson.getJSONObject("POSTER");
        } catch (JSONException e) {
            throw new ConfigurationException(e.getMessage());
        }

        this.board = null;
        this.poster = null;

        // Layouts must exist before applyLayoutProperties runs, since it calls getters on its
        // target.
        initLayouts();

        applyLayoutProperties(context, this.board, jsonBoard);
        applyLayoutProperties(context, this.poster, jsonPoster);
    }

    public static final Integer HEADER_HEIGHT = 32;

    private void initLayouts() {
        this.board = new Board();
        this.poster = new Poster();
    }

    /**
     * A validation failure throws mid-loop, so keys handled earlier stay set on the target and
     * later keys are never applied. The same holds for the other apply methods.
     */
    private void applyCheckboxProperties(Context context, Checkbox target, JSONObject targetJson) throws ConfigurationException {
        // A null here means the section had no object under that widget's key, because the caller
        // uses optJSONObject; the widget keeps its current values.
        if (targetJson == null) return;

        Iterator iter = targetJson.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = targetJson.opt(key);
            if(value != null) {
                // Validation runs on the string form of the value. A JSON number 1.5 becomes
                // "1.5", which fails the integer check for a plain numeric key.
                validateProperty(context,key,value.toString());
                target.checkAndSetProperty(key, value);
            } else {
                Log.e(logTag, key + " is null");
            }
        }
    }
    private void applyContainerProperties(Context context, Container target, JSONObject targetJson) throws ConfigurationException {
        if (targetJson == null) return;

        Iterator iter = targetJson.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = targetJson.opt(key);
            if(value != null) {
                validateProperty(context,key,value.toString());
                target.checkAndSetProperty(key, value);
            }
        }
    }

    private void applyImageProperties(Context context, Image target, JSONObject targetJson) throws ConfigurationException {
        if(targetJson == null) return;

        Iterator iter = targetJson.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = targetJson.opt(key);
            if(value != null) {
                validateProperty(context,key,value.toString());
                target.checkAndSetProperty(key, value);
            } else {
                Log.e(logTag, key + " is null");
            }
        }
    }

    private void applyImageButtonProperties(Context context, ImageButton target, JSONObject targetJson) throws ConfigurationException {
        if(targetJson == null) return;

        Iterator iter = targetJson.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = targetJson.opt(key);
            if(value != null) {
                validateProperty(context,key,value.toString());
                target.checkAndSetProperty(key, value);
            } else {
                Log.e(logTag, key + " is null");
            }
        }
    }

    private void applyLabelProperties(Context context, Label target, JSONObject targetJson) throws ConfigurationException {
        if(targetJson == null) return;

        Iterator iter = targetJson.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = targetJson.opt(key);
            if(value != null) {
                validateProperty(context,key,value.toString());
                target.checkAndSetProperty(key, value);
            } else {
                Log.e(logTag, key + " is null");
            }
        }
    }

    /**
     * Missing widgets are created first, so every apply call below gets a non-null target. On a
     * repeated call, existing widgets are kept and only the keys present in targetJson overwrite
     * their properties.
     */
    private void applyLayoutProperties(Context context, Layout target, JSONObject targetJson) throws ConfigurationException {
        if(target.getShowCheckbox() == null) target.setShowCheckbox(new Checkbox());
        if(target.getWindow() == null) target.setWindow(new Container());
        if(target.getRoot() == null) target.setRoot(new Container());
        if(target.getWebView() == null) target.setWebView(new Container());
        if(target.getHeader() == null) target.setHeader(new Container());
        if(target.getFooter() == null) target.setFooter(new Container());
        if(target.getCloseButton() == null) target.setCloseButton(new ImageButton());
        if(target.getBackButton() == null) target.setBackButton(new ImageButton());
        if(target.getTitleLabel() == null) target.setTitleLabel(new Label());
        if(target.getTitleImage() == null) target.setTitleImage(new Image());

        // Each widget reads its own sub-object, such as "window" or "closeButton". The key names
        // must match the configuration JSON exactly.
        applyContainerProperties(context, target.getWindow(), targetJson.optJSONObject("window"));
        applyContainerProperties(context, target.getRoot(), targetJson.optJSONObject("root"));
        applyContainerProperties(context, target.getWebView(), targetJson.optJSONObject("webview"));
        applyContainerProperties(context, target.getHeader(), targetJson.optJSONObject("header"));
        applyImageButtonProperties(context, target.getCloseButton(), targetJson.optJSONObject("closeButton"));
        applyImageButtonProperties(context, target.getBackButton(), targetJson.optJSONObject("backButton"));
        applyLabelProperties(context, target.getTitleLabel(), targetJson.optJSONObject("titleLabel"));
        applyImageProperties(context, target.getTitleImage(), targetJson.optJSONObject("titleImage"));
        applyContainerProperties(context, target.getFooter(), targetJson.optJSONObject("footer"));
        applyCheckboxProperties(context, target.getShowCheckbox(), targetJson.optJSONObject("showCheckbox"));
    }

    /**
     * Rules are picked by the key, case-insensitively, and the first match wins. A key such as
     * "titleImageColor" is checked as a color, not as an image.
     */
    private void validateProperty(Context context, String key, String value) throws ConfigurationException {
        if (key.toLowerCase(Locale.ENGLISH).contains("color")) {
            try {
                // Accepts forms Color.parseColor knows, such as "#FF0000" or "red". Anything else
                // becomes a ConfigurationException.
                Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException("Unknown Color : " + value);
            }
        } else if (key.toLowerCase(Locale.ENGLISH).contains("image")) {
            // The value is taken as a drawable resource name in the app's own package.
            // getIdentifier returns 0 when no such resource exists.
            int id = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            if (id <= 0) {
                throw new ConfigurationException("Not found file in drawable directory : " + value);
            }
        } else if (key.equals("text")) {
            // nothing to do
        } else if (key.toLowerCase(Locale.ENGLISH).contains("style")) {
            // style values are not validated
        } else {
            // Every other key must hold a whole number in int range, so "32" passes while "32.5"
            // or "true" throws.
            try {
                Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(key + " is not valid number format : " + value);
            }
        }
    }

    /**
     * Any type other than POSTER, null included, yields the board layout.
     */
    public Layout getLayout(Promotion.FrameType type) {
        return (type == Promotion.FrameType.POSTER) ? this.poster : this.board;
    }

    /**
     * Both sections are required here too. Only the properties named in this JSON change;
     * everything set by earlier configuration stays.
     */
    public void setCustomConfiguration(Context context, JSONObject customConfigurationJson) throws ConfigurationException {
        JSONObject jsonBoard;
        JSONObject jsonPoster;

        try {
            jsonBoard = customConfigurationJson.getJSONObject("BOARD");
            jsonPoster = customConfigurationJson.getJSONObject("POSTER");
        } catch (JSONException e) {
            throw new ConfigurationException(e.getMessage());
        }

        // If either layout is missing, both are rebuilt empty, which also discards the one that
        // was present.
        if(this.board == null || this.poster == null) {
            initLayouts();
        }

        applyLayoutProperties(context, this.board, jsonBoard);
        applyLayoutProperties(context, this.poster, jsonPoster);
    }

}
