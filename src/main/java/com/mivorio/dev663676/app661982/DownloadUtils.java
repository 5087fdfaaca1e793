/*
 * Streams one HTTP response body into a file in chunks sized by the listener, and rejects the
 * response by content type before any body is read. The listener can stop the download after each
 * chunk. The connection is disconnected and both streams are closed even when the transfer throws.
 */
package com.mivorio.dev663676.app661982;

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
 * Plain HTTP download of one URL into a file.
 */
public final class DownloadUtils {
    /**
     * Sizes the chunks, takes the total and each chunk's progress; a true from onProgress stops the
     * download.
     */
    public interface Listener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * GETs fromUri with the given Accept header and writes the body to {@code to}, reporting after
     * every full chunk. A response whose MIME type is in unacceptableMimeTypes (may be null), an
     * HTTP error or a failed transfer throws IOException.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getContentType sends the request, so the Accept header has to be set before this
            // line.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the rejected set must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                }
            }
            // getContentLength returns -1 when the server sends no length, and the listener
            // receives that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int length;
                // Each pass writes one chunk and reports the running total. The loop stops when
                // the listener returns true or a chunk comes up short. With a 4096-byte buffer and
                // a 10000-byte body, progress goes 4096, 8192, 10000. A body that is an exact
                // multiple of the buffer ends with one extra pass of 0 bytes. getBufferSize must
                // be positive.
                do {
                    length = 0;
                    int n;
                    // read may return fewer bytes than asked, so the buffer is topped up until it
                    // is full or the stream ends. A short chunk therefore means end of stream.
                    while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) >= 0) {
                        length += n;
                    }
                    out.write(buffer, 0, length);
                    progress += length;
                } while (!listener.onProgress(progress) && length == buffer.length);
            } finally {
                // These run on cancel or failure too, which leaves a partial file at to; nothing
                // here deletes it.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
