/*
 * Downloads one image over HTTPS on a background thread, stores it as a PNG in the shared caching
 * subdirectory under its hashed URL name, and reports the bitmap or the failure to a
 * NetworkCallback on the UI thread. doInBackground converts the raw arguments and calls
 * fetchImage, which wraps either the decoded bitmap or the caught exception in a FileResult.
 * onPostExecute passes that result to deliverResult, which routes it to onResult or onError. The
 * file name comes from ImageCacheManager.encodeUrl, so ImageCacheManager.checkIfFileExist finds
 * the saved file later.
 */
package com.linecorp.pion.promotion.imagecache;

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

public class ImageCachingTask extends AsyncTask{
    private Context context;
    private NetworkCallback<Bitmap> callback;

    public ImageCachingTask(Context context, NetworkCallback<Bitmap> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Any status other than 200 throws an IOException carrying the code and message. Data that
     * does not decode gives null, which fetchImage reports as "not an image". The finally block
     * closes the stream and disconnects on success and on failure alike.
     */
    private Bitmap downloadBitmap(String url) throws IOException {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;

        try {
            URL imgUrl = new URL(url);

            Log.d("ImageCachingTask", "downloadImage: " + url);
            urlConnection = (HttpsURLConnection)imgUrl.openConnection();

            // Turning off the HTTP cache makes the bytes come from the server; the cache directory
            // file is the only cache this task uses.
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            Log.d("ImageCachingTask", "responseCode: " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode
                        + "\trmessage: " + urlConnection.getResponseMessage());
            }

            in = urlConnection.getInputStream();

            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Needs exactly one URL. A cancelled task or wrong argument count yields null, and then no
     * callback runs. An undecodable image yields an IOException result.
     */
    protected FileResult fetchImage(String... params) {
        if (isCancelled() || params == null || params.length != 1) {
            return null;
        }

        String url = params[0];
        FileResult fr = null;

        try {
            Bitmap bitmap = downloadBitmap(url);
            String fileName = ImageCacheManager.encodeUrl(url);

            if (bitmap != null)
            {
                // The file is written before the result is built, so a failed write becomes an
                // error result even though the bitmap decoded.
                saveToInternalStorage(bitmap, fileName);
                fr = new FileResult(bitmap);

                Log.d("ImageCachingTask", "File saved: url: " + url + "\tfileName: " + fileName);
            } else {
                fr = new FileResult(new IOException("not an image: " + url));
            }
        }
        catch (MalformedURLException e) {
            fr = new FileResult(e);
            Log.e("ImageCachingTask", "ImageCachingTask doInBackground: MalformedURLException: " + e + "\tURL: " + url);
        }
        catch (IOException e) {
            fr = new FileResult(e);
            Log.e("ImageCachingTask", "ImageCachingTask doInBackground: IOException: " + e);
        } catch (Exception e) {
            fr = new FileResult(e);
            Log.e("ImageCachingTask", "ImageCachingTask doInBackground: Exception: " + e);
        }

        return fr;
    }

    /**
     * Each FileResult constructor sets only one field, and the exception is checked first, so
     * exactly one callback method runs per non-null result.
     */
    protected void deliverResult(FileResult fr) {
        if (fr == null) {
            return;
        }

        if (callback == null) {
            return;
        }

        if (fr.exception != null) {
            callback.onError(fr.exception);
        } else {
            callback.onResult(fr.bitmap);
        }
    }

    /**
     * A non-String argument makes the copy throw ArrayStoreException here, outside fetchImage's
     * error handling, so no FileResult is produced.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        // A raw execute(url) hands in an Object[], so the URLs are copied into a String[].
        return fetchImage(Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((FileResult)result);
    }

    /**
     * Holds the outcome passed from the background thread to onPostExecute: a bitmap on success or
     * an exception on failure, never both.
     */
    public class FileResult {
        Bitmap bitmap;
        Exception exception;

        public FileResult(Bitmap b) {
            bitmap = b;
        }

        public FileResult(Exception e) {
            exception = e;
        }
    }

    /**
     * Creates the caching directory if needed. An existing file with the same name is kept and not
     * overwritten, so the first saved copy of a URL stays. A failure to open the file reaches
     * fetchImage as an IOException.
     */
    public void saveToInternalStorage(Bitmap bitmapImage, String filename) throws IOException {
        File cacheDir = context.getCacheDir();
        File cacheDirectory = new File(cacheDir.getAbsoluteFile(), Promotion.CACHING_DIRECTORY);
        if (!cacheDirectory.exists())
        {
            cacheDirectory.mkdirs();
        }

        File file = new File(cacheDirectory.getAbsoluteFile(), filename);
        if (file.exists()) {
            return;
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // The stream is flushed and closed in finally, so it is released even if compress
            // throws.
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }
}
