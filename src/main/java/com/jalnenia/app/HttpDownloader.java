package com.jalnenia.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress to a listener that can
 * cancel the download.
 */
final class HttpDownloader {

    private HttpDownloader() {
    }

    /**
     * Receives the total size and the progress of a download.
     */
    interface ProgressListener {
        /**
         * Returns how many bytes are read between two calls to {@link #onProgress(long)}.
         */
        int getProgressStep();

        /**
         * Receives the Content-Length of the answer, or 0 when the server does not send one.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Receives the bytes read so far; returning true cancels the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Downloads fromUri into toFile. An HTTP error or a media type listed in unacceptableMimeTypes
     * throws an IOException. A failed or cancelled download leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP error " + responseCode + " " + connection.getResponseMessage() + " for " + fromUri);
            }

            // Compare the media type alone, so "text/html; charset=utf-8" matches "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + contentType + " for " + fromUri);
                    }
                }
            }

            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            final int progressStep = listener.getProgressStep();

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextProgress = progressStep;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextProgress) {
                        nextProgress = progressBytes + progressStep;
                        if (listener.onProgress(progressBytes)) {
                            return;
                        }
                    }
                }

                // Report the end too, so that a download smaller than a step can still be cancelled.
                complete = !listener.onProgress(progressBytes);
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
