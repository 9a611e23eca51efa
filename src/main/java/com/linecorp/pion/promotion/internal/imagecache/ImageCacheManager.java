/*
 * Serves promotion images from a disk cache keyed by the SHA-256 hex of the URL, falling back to a
 * network download. createInstance must run first, because the static file helpers read the
 * application context it stores; destroy clears both the context and the instance. getDrawable
 * looks for a non-empty cached file and, if found, decodes it and answers the listener at once;
 * otherwise it hands the URL and listener to NetworkManager.downloadImage.
 */
package com.linecorp.pion.promotion.internal.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.exception.UrlNullEmptyException;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.util.Validator;

import java.io.File;
import java.security.MessageDigest;

public class ImageCacheManager {

    private static final String TAG = "ImageCacheManager";
    private static final String CACHE_DIRECTORY = Promotion.CACHING_DIRECTORY;
    /**
     * Static so the static helpers can reach it; set by the constructor and cleared by destroy,
     * after which those helpers throw NullPointerException.
     */
    private static Context appContext;
    private static volatile ImageCacheManager instance;

    private ImageCacheManager(Context context) {
        appContext = context;
    }

    public static boolean checkIfFileExist(String fileName) {
        File internalCache = appContext.getCacheDir();
        File cacheDirectory = new File(internalCache.getAbsoluteFile(), CACHE_DIRECTORY);
        File fileForCheck = new File(cacheDirectory.getAbsoluteFile(), fileName);
        // A zero-length file counts as absent, so an empty write leads to a fresh download.
        return fileForCheck.exists() && fileForCheck.length() > 0;
    }

    /***
     * @param context context whose cache directory is used
     * @return singleton instance of ImageCacheManager
     */
    public static ImageCacheManager createInstance(Context context) {
        // A later call with a different context returns the first instance and keeps the first
        // context.
        if (instance == null) {
            instance = new ImageCacheManager(context);
        }
        return instance;
    }

    public static String encodeUrl(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(url.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            // Each byte is masked to 0-255 and written as two lowercase hex digits, padding single
            // digits (0x0a gives "0a"), so the 32-byte digest always becomes 64 characters.
            for (int i = 0; i < hashBytes.length; i++) {
                String hex = Integer.toHexString(0xff & hashBytes[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.e(TAG, "encodeUrl Error: " + e);
            return null;
        }
    }

    /**
     * Builds the same cacheDir/CACHING_DIRECTORY/fileName path that
     * ImageCachingTask.saveToInternalStorage writes to.
     */
    public static String filePath(String fileName) {
        File internalCache = appContext.getCacheDir();
        File cacheDirectory = new File(internalCache.getAbsoluteFile(), CACHE_DIRECTORY);
        File file = new File(cacheDirectory.getAbsolutePath(), fileName);
        return file.getPath();
    }

    /***
     * retrieves singleton instance of ImageCacheManager
     * @return ImageCacheManager you already created or null
     */
    public static ImageCacheManager getInstance() {
        return instance;
    }

    public void destroy() {
        appContext = null;
        instance = null;
    }

    public void getDrawable(String url, NetworkManager.OnNetworkResultListener<Drawable> onNetworkResultListener) {
        if (Validator.includeNullObjectOrEmptyString(url)) {
            if (onNetworkResultListener != null) {
                onNetworkResultListener.onFail(new UrlNullEmptyException());
            }
            return;
        }

        // The hashed URL is also the name ImageCachingTask saves under, so a completed download is
        // found here on the next request.
        String fileName = encodeUrl(url);
        if (!checkIfFileExist(fileName)) {
            NetworkManager.getInstance().downloadImage(appContext, url, onNetworkResultListener);
        } else {
            // Decoding runs on the calling thread and the listener is called synchronously;
            // decodeFile returns null for an undecodable file, which yields a drawable with no
            // bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath(fileName));
            Drawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
            if (onNetworkResultListener != null) {
                onNetworkResultListener.onResult(drawable);
            }
        }
    }
}
