/*
 * Runs one HTTPS request described by a NetworkTaskInfo on an AsyncTask background thread and
 * delivers the response body to a NetworkCallback on the main thread. doInBackground passes the
 * info to performRequest, which calls executeRequest and wraps the body or any exception in a
 * Result. onPostExecute hands that Result to deliverResult, which picks onError or onResult. GET
 * parameters travel as a query string and POST parameters as a JSON body, and gzip or deflate
 * replies are decoded.
 */
package com.linecorp.games.MarketingTracking.internal.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.linecorp.games.MarketingTracking.internal.exception.NetworkConnectionException;
import com.linecorp.games.MarketingTracking.internal.exception.NotFoundException;
import com.linecorp.games.MarketingTracking.internal.exception.ServerResponseErrorException;
import com.linecorp.games.MarketingTracking.internal.network.model.NetworkTaskInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NetworkTask extends AsyncTask {
    private String tag = "MKT_NetworkTask";
    /**
     * May be null, in which case the outcome is discarded.
     */
    private NetworkCallback<String> callback;

    /**
     * Carries either an exception or the body text; each constructor sets one and leaves the other
     * null.
     */
    public class Result {
        Exception error;
        String data;
        public Result(Exception error) {
            this.error = error;
        }

        public Result(String data) {
            this.data = data;
        }
    }

    public NetworkTask(NetworkCallback<String> callback) {
        this.callback = callback;
    }

    /**
     * Returns the body of a 200 reply, or null only when the connection yields no input stream;
     * every other outcome throws.
     */
    private String executeRequest(NetworkTaskInfo taskInfo) throws NetworkConnectionException, NotFoundException, ServerResponseErrorException, IOException {
        String result = null;
        InputStream is = null;
        HttpsURLConnection connection = null;

        try {
            String url = taskInfo.getUrl();
            if (taskInfo.getRequestParams() != null && (taskInfo.getMethod() == NetworkTaskInfo.Method.GET)) {
                url = url + getQueryString(taskInfo.getRequestParams());
            }

            URL u = new URL(url);
            Log.d(tag, "url: " + url);

            // The cast requires an https URL; a plain http URL fails here with ClassCastException,
            // which performRequest reports as an error.
            connection = (HttpsURLConnection) u.openConnection();
            connection.setReadTimeout(taskInfo.getReadTimeout());
            connection.setConnectTimeout(taskInfo.getConnectionTimeout());
            // Relies on the Method constant's string form matching the HTTP verb, such as GET.
            connection.setRequestMethod(String.valueOf(taskInfo.getMethod()));

            if (taskInfo.getHeaders() != null) {
                for (Map.Entry<String, String> entry : taskInfo.getHeaders().entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            connection.setDoInput(true);
            connection.setUseCaches(false);

            if (taskInfo.getRequestParams() != null && (taskInfo.getMethod() == NetworkTaskInfo.Method.POST)) {
                connection.setDoOutput(true);
                // getOutputStream opens the connection itself, so for POST the later connect call
                // has nothing left to do.
                writeBody(connection.getOutputStream(), taskInfo.getRequestParams());
            }

            connection.connect();

            int respCode = connection.getResponseCode();

            // 404 throws NotFoundException, and any other status from 400 to 599 throws
            // ServerResponseErrorException carrying the code and message. Any remaining status
            // except 200, such as 201, 204 or 302, throws NetworkConnectionException.
            if (respCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new NotFoundException();
            } else if (respCode >= 400 && respCode < 600) {
                String resMsg = connection.getResponseMessage();
                StringBuffer sb = new StringBuffer();
                sb.append("HTTP error code: ").append(respCode).append("\tr").append("message: ").append(resMsg).append(" :::").append(connection.getResponseMessage());
                throw new ServerResponseErrorException(sb.toString());
            } else if (respCode != HttpURLConnection.HTTP_OK) {
                throw new NetworkConnectionException();
            }

            is = connection.getInputStream();
            if (is != null) {
                result = readResponse(connection);
            }
        } finally {
            // Runs whether the request succeeded or threw, releasing both the stream and the
            // connection.
            if (is != null) {
                is.close();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Wraps the stream in a decompressor when Content-Encoding is gzip or deflate, ignoring case;
     * any other encoding is read as is.
     */
    private String readResponse(URLConnection connection) throws IOException {
        InputStream inputStream = connection.getInputStream();

        String encoding = connection.getContentEncoding();
        if (null != encoding) {
            if (encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(connection.getInputStream());
            } else if (encoding.equalsIgnoreCase("deflate")) {
                inputStream = new InflaterInputStream(connection.getInputStream());
            }
        }

        int bufLen = 1024;
        int numBytesRead = -1;
        byte[] temp = new byte[bufLen];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Reads 1024-byte chunks until read returns -1, holding the whole body in memory.
        while (0 <= (numBytesRead = inputStream.read(temp, 0, bufLen))) {
            stream.write(temp, 0, numBytesRead);
        }

        byte[] resultBuffer = stream.toByteArray();
        stream.close();
        inputStream.close();
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(resultBuffer);
    }

    private void writeBody(final OutputStream os, Map<String, String> requestParams) throws IOException {
        // Writes the params as one flat JSON object of strings in UTF-8, then closes the stream.
        os.write(new JSONObject(requestParams).toString().getBytes("UTF-8"));
        os.close();
    }

    /**
     * Encodes each entry with Uri.Builder, so {q: "a b"} becomes ?q=a%20b; pair order follows the
     * map's iteration order.
     */
    public static String getQueryString(Map<String, String> params) {
        final Uri.Builder builder = new Uri.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return "?" + builder.build().getEncodedQuery();
    }

    protected Result performRequest(NetworkTaskInfo... params) {
        // Returns null when the task was cancelled or did not get exactly one info. deliverResult
        // ignores null, so the callback is never called.
        if (isCancelled() || null == params || params.length != 1) {
            return null;
        }

        Result result = null;
        NetworkTaskInfo taskInfo = params[0];

        try {
            String data = this.executeRequest(taskInfo);
            // A null body leaves result null, so no callback fires.
            if (null != data) {
                result = new Result(data);
            }
        } catch (Exception e) {
            result = new Result(e);
        }

        return result;
    }

    protected void deliverResult(Result result) {
        if (result != null && this.callback != null) {
            if (null != result.error) {
                this.callback.onError(result.error);
            } else {
                callback.onResult(result.data);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return performRequest((NetworkTaskInfo[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Result) o);
    }
}
