/*
 * Downloads an image over HTTPS on an AsyncTask background thread, decodes it to a Bitmap, saves
 * it as PNG in the app's promotion cache directory, and reports to a NetworkCallback on the main
 * thread. doInBackground converts the raw parameters to a String[] for downloadAndCache, which
 * returns a FileResult holding either the bitmap or the exception. onPostExecute passes that
 * result to deliverResult, which calls onResult or onError. Files are named by
 * ImageCacheManager.encodeUrl, so ImageCacheManager finds them later.
 */
package com.linecorp.pion.promotion.internal.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.network.NetworkCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/*
    download from given path through HttpURLConnection
    cache to given path
    via the callback, work can be done

 */
public class ImageCachingTask extends AsyncTask {

    /**
     * Outcome of one run: whichever constructor is used sets one of bitmap or exception and leaves
     * the other null.
     */
    public class FileResult {
        Bitmap bitmap;
        Exception exception;

        public FileResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public FileResult(Exception exception) {
            this.exception = exception;
        }
    }

    private Context context;
    /**
     * May be null, in which case deliverResult drops the result.
     */
    private NetworkCallback<Bitmap> callback;

    public ImageCachingTask(Context context,
                            NetworkCallback<Bitmap> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns the decoded bitmap, or null when there is no stream or BitmapFactory cannot decode
     * the body; any status other than 200 becomes an IOException carrying the code and message.
     */
    private Bitmap downloadBitmap(String urlString) throws IOException {
        URL url;
        InputStream input = null;
        Bitmap bm = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(urlString);
            Log.d("ImageCachingTask", "downloadImage: " + urlString);

            // The cast needs an HTTPS URL; a plain http URL gives a ClassCastException, which
            // downloadAndCache turns into an error result.
            conn = (HttpsURLConnection) url.openConnection();
            // Skips the HTTP response cache, so each call fetches from the server.
            conn.setUseCaches(false);
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.d("ImageCachingTask", "responseCode: " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode
                        + "\trmessage: " + conn.getResponseMessage());
            }
            input = conn.getInputStream();
            if (input != null) {
                bm = BitmapFactory.decodeStream(input);
            }
        } finally {
            // Runs on both success and failure, closing the stream before disconnecting.
            if (input != null) {
                input.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }


        return bm;

    }

    /**
     * Returns null when cancelled or when not given exactly one URL; then the callback is never
     * called. A body that is no image gives an IOException result.
     */
    protected FileResult downloadAndCache(String... params) {

        if (isCancelled() || params == null || params.length != 1) {
            return null;
        }

        String urlString = params[0];
        try {
            Bitmap bm = downloadBitmap(urlString);

            String fileName = ImageCacheManager.encodeUrl(urlString);
            if (bm != null) {
                // A failed save throws IOException, so the run reports an error even though the
                // bitmap was downloaded.
                saveToInternalStorage(bm, fileName);
                FileResult fileResult = new FileResult(bm);
                Log.d("ImageCachingTask", "File saved: url: " + urlString + "\tfileName: " + fileName);
                return fileResult;
            }
            return new FileResult(new IOException("not an image: " + urlString));
        } catch (MalformedURLException e) {
            FileResult fileResult = new FileResult(e);
            Log.e("ImageCachingTask", "ImageCachingTask doInBackground: MalformedURLException: " + e
                    + "\tURL: " + urlString);
            return fileResult;
        } catch (IOException e) {
            FileResult fileResult = new FileResult(e);
            Log.e("ImageCachingTask", "ImageCachingTask doInBackground: IOException: " + e);
            return fileResult;
        } catch (Exception e) {
            FileResult fileResult = new FileResult(e);
            Log.e("ImageCachingTask", "ImageCachingTask doInBackground: Exception: " + e);
            return fileResult;
        }
    }

    protected void deliverResult(FileResult result) {
        if (result == null || callback == null) {
            return;
        }

        // A recorded exception wins; onResult runs only when none was set.
        if (result.exception != null) {
            callback.onError(result.exception);
            return;
        }

        callback.onResult(result.bitmap);
    }

    /**
     * Every parameter must be a String for the copy into String[] to succeed.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // A raw execute(url) hands in an Object[], so the URLs are copied into a String[].
        return downloadAndCache(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread, so the callback is called there.
        deliverResult((FileResult) result);
    }

    /**
     * Writes under cacheDir/CACHING_DIRECTORY, creating the directory on first use, and leaves any
     * existing file with that name untouched whatever its length.
     */
    public void saveToInternalStorage(Bitmap bitmapImage, String fileName) throws IOException {
        File internalCache = context.getCacheDir();
        File cacheDirectory = new File(internalCache.getAbsoluteFile(), Promotion.CACHING_DIRECTORY);
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
        File fileForCheck = new File(cacheDirectory.getAbsoluteFile(), fileName);
        if (fileForCheck.exists()) {
            return;
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(fileForCheck);
            // Re-encodes the bitmap as PNG regardless of the downloaded format; PNG is lossless,
            // so the quality value does not change the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } finally {
            if (fOut != null) {
                // Flushed and closed even when compress throws, so the file handle is released.
                fOut.flush();
                fOut.close();
            }
        }
    }
}
