/*
 * Turns an image URL into a Drawable, reading it from a file in the app's cache directory when
 * that file exists and otherwise passing the request to the network layer. Each URL maps to one
 * fixed file name: the lowercase hex SHA-256 of its UTF-8 bytes, 64 characters long, under the
 * caching subdirectory that checkIfFileExist and filePath both build. createInstance must run
 * before the static helpers, because they read the context it stores; destroy clears both that
 * context and the instance.
 */
package com.linecorp.pion.promotion.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.exception.UrlNullEmptyException;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.util.Validator;

import java.io.File;
import java.security.MessageDigest;

public class ImageCacheManager {
    private static volatile ImageCacheManager sharedInstance = null;
    private static Context appContext = null;

    private ImageCacheManager(Context context) {
        appContext = context;
    }

    /**
     * An existing file of length zero counts as missing, so getDrawable downloads again rather
     * than decoding an empty file.
     */
    public static boolean checkIfFileExist(String fileName) {
        File cacheDir = appContext.getCacheDir();
        File cacheDirectory = new File(cacheDir.getAbsoluteFile(), Promotion.CACHING_DIRECTORY);
        File file = new File(cacheDirectory.getAbsoluteFile(), fileName);

        if (file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument and return the
     * existing instance.
     */
    public static ImageCacheManager createInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new ImageCacheManager(context);
        }

        return sharedInstance;
    }

    /**
     * Returns null if the digest or the UTF-8 encoding throws; the error is only logged.
     */
    public static String encodeUrl(String url) {
        String newUrl = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            byte byteData[] = messageDigest.digest(url.getBytes("UTF-8"));

            StringBuffer sb = new StringBuffer();
            for(int i=0; i<byteData.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, so byte -1 gives "ff"; byte 10
                // gives "a", which the zero pad turns into "0a", so every byte adds exactly two
                // characters.
                String hex = Integer.toHexString(byteData[i]&0xFF);
                if(hex.length()==1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            newUrl = sb.toString();
        } catch (Exception e) {
            Log.e("ImageCacheManager", "encodeUrl Error: " + e);
        }
        return newUrl;
    }

    public static String filePath(String fileName) {
        File cacheDir = appContext.getCacheDir();
        File cacheDirectory = new File(cacheDir.getAbsoluteFile(), Promotion.CACHING_DIRECTORY);

        File file = new File(cacheDirectory.getAbsolutePath(), fileName);
        return file.getPath();
    }

    public static ImageCacheManager getInstance() {
        return sharedInstance;
    }

    public void destroy() {
        appContext = null;
        sharedInstance = null;
    }

    /**
     * Either answers at once from the cache through onResult, or hands the url and listener to
     * downloadImage and returns without calling the listener itself; the listener may be null.
     */
    public void getDrawable(String url, NetworkManager.OnNetworkResultListener<Drawable> listener) {
        if (Validator.includeNullObjectOrEmptyString(url)) {
            if (listener != null) {
                listener.onFail(new UrlNullEmptyException());
            }
            return;
        }

        String cacheFileName = encodeUrl(url);

        if (!checkIfFileExist(cacheFileName)) {
            NetworkManager.getInstance().downloadImage(appContext, url, listener);
            return;
        }

        String cacheFilePath = filePath(cacheFileName);

        Bitmap image = BitmapFactory.decodeFile(cacheFilePath);
        Drawable drawable = new BitmapDrawable(appContext.getResources(), image);

        if (listener != null) {
            listener.onResult(drawable);
        }
    }
}
