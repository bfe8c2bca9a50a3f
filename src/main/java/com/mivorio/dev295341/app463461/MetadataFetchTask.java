package com.mivorio.dev295341.app463461;

import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast server: the page 7.html beside the stream holds one
 * line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title" in
 * its body.
 */
public class MetadataFetchTask extends AutoPlayTaskRunner<String, AudioResource> {
    /** the page has no body */
    static final int ERROR_NO_BODY = -1;
    /** the page could not be read (network) */
    static final int ERROR_NOT_READ = -2;
    /** the body is not a status line */
    static final int ERROR_NOT_STATUS = -3;

    /** A callback that also hears why no status came. */
    public interface Callback extends AudioResourceCallback {
        /**
         * Called before onTrackInfo(null) when no status came: url is the stream's, code -1 (no body) or
         * -3 (no status line) when the server answered a page that is not a status page, -2 when the
         * page could not be read.
         */
        void onError(String url, int code);
    }

    private final AudioResourceCallback callback;
    private String url;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible on the
     * main thread. It only means something when the result is null.
     */
    private int errorCode;

    public MetadataFetchTask(AudioResourceCallback callback) {
        this.callback = callback;
    }

    /** The stream's status page: the last segment of its path replaced by 7.html. */
    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
        String folder = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
        // The stream's query and fragment are dropped, while scheme, host and port stay.
        return uri.buildUpon().encodedPath(folder + "/7.html").clearQuery().fragment(null).build().toString();
    }

    @Override
    protected AudioResource doInBackground(String... urls) {
        // Kept so onPostExecute can report errors with the stream's URL.
        url = urls[0];
        String html;
        try {
            html = read(statusPageUrl(url));
        } catch (IOException e) {
            errorCode = ERROR_NOT_READ;
            return null;
        }
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searches after the opening tag, so a </body> placed before <body> is not taken.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            errorCode = ERROR_NO_BODY;
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        // Fewer than seven fields, as on a plain HTML page, is not a status line.
        if (fields.length != 7) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
        AudioResource resource = new AudioResource(fields[6].trim());
        try {
            // Any count that is not an integer, an empty field included, rejects the whole line.
            resource.currentListeners = Integer.parseInt(fields[0].trim());
            resource.status = Integer.parseInt(fields[1].trim());
            resource.peakListeners = Integer.parseInt(fields[2].trim());
            resource.maxListeners = Integer.parseInt(fields[3].trim());
            resource.uniqueListeners = Integer.parseInt(fields[4].trim());
            resource.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
        return resource;
    }

    /**
     * An HTTP error status makes getInputStream throw, so it is reported as ERROR_NOT_READ.
     */
    private static String read(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Shoutcast servers answer the status page only to a browser; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // 10 s for connecting and 10 s per read; a silent server ends the task with
        // ERROR_NOT_READ.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(AudioResource resource) {
        if (resource == null && callback instanceof Callback) {
            ((Callback) callback).onError(url, errorCode);
        }
        // Always called, with null after any failure.
        callback.onTrackInfo(resource);
    }
}
