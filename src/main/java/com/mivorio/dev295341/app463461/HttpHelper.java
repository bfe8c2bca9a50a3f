package com.mivorio.dev295341.app463461;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads over HTTP: opens the connection, checks its content type and saves its body to a file.
 */
public class HttpHelper {
    /** Told of a download's size and progress; onProgress returning true stops the download. */
    public interface DownloadCallback {
        int getBufferSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Connects to the URL with the given Accept header (and Referer, when not null) and timeouts.
     * An HTTP error status throws.
     */
    public static HttpURLConnection openConnection(String url, String accept, String referer,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        // Reading the status sends the request. Any status of 400 or more disconnects and throws,
        // so callers only get answers below 400.
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /** True when the connection's content type (without parameters) is one of the types. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        // The given types must be lower case. For example, "Audio/MPEG; charset=x" is compared as
        // "audio/mpeg".
        return types.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Saves the body to the file, reporting the bytes read after each read. The body is written
     * beside the file first and takes its name only when complete, so a stopped or failed download
     * leaves no file behind.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // The buffer size must be at least 1. A zero-length buffer reads 0 bytes each time and
            // the loop never ends.
            byte[] buffer = new byte[callback.getBufferSize()];
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (callback.onProgress(bytes)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // .part file. The caller gets no exception and no file.
                        return;
                    }
                }
            }
            // Renamed only after both streams are closed, so the file holds every byte written.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
        } finally {
            // Runs after success, a stop or an exception alike, so the connection is always
            // released.
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
