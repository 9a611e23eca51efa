/*
 * Lazily builds one shared LayoutConfigure from the raw JSON resource named pion_promotion_layout
 * in the app's package, then lets callers overlay custom JSON given as a string or an asset file.
 * Every overlay first calls getLayoutConfigure, so the default is always loaded before custom
 * settings are applied. Read, lookup and parse failures all surface as ConfigurationException.
 */
package com.linecorp.pion.promotion.internal.util;

import android.content.Context;

import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.model.LayoutConfigure;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the one LayoutConfigure of the process. It is built on first use from the library's
 * default configuration (res/raw/pion_promotion_layout.json); registered configurations are
 * overlaid on it.
 */
public class LayoutConfigurationManager {

    private static final String DEFAULT_CONFIGURATION = "pion_promotion_layout";

    private static volatile LayoutConfigurationManager instance;

    private LayoutConfigure layoutConfigure;

    private LayoutConfigurationManager() {
    }

    public static LayoutConfigurationManager sharedInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (LayoutConfigurationManager.class) {
                if (instance == null) {
                    instance = new LayoutConfigurationManager();
                }
            }
        }
        return instance;
    }

    public synchronized LayoutConfigure getLayoutConfigure(Context context) throws ConfigurationException {
        // A failed load leaves the field null, so the next call tries again; the Context of the
        // first successful call builds the configuration and later ones are ignored here.
        if (layoutConfigure == null) {
            // getIdentifier returns 0 when no such raw resource exists, and openRawResource(0)
            // then throws a RuntimeException that is turned into ConfigurationException.
            int id = context.getResources().getIdentifier(DEFAULT_CONFIGURATION, "raw", context.getPackageName());
            try {
                layoutConfigure = new LayoutConfigure(context, parse(read(context.getResources().openRawResource(id))));
            } catch (IOException | RuntimeException e) {
                throw new ConfigurationException("Default configuration not readable : " + e.getMessage());
            }
        }
        return layoutConfigure;
    }

    public void loadJsonFromCustom(Context context, String customJson) throws ConfigurationException {
        getLayoutConfigure(context).setCustomConfiguration(context, parse(customJson));
    }

    public void loadJsonFromAssetFile(Context context, String fileName) throws ConfigurationException {
        String json;
        try {
            json = read(context.getAssets().open(fileName));
        } catch (IOException e) {
            throw new ConfigurationException("Asset file not readable : " + fileName);
        }
        loadJsonFromCustom(context, json);
    }

    private static JSONObject parse(String json) throws ConfigurationException {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            // NullPointerException is caught too, so a null string is reported like malformed
            // JSON.
            throw new ConfigurationException("Invalid configuration JSON : " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
