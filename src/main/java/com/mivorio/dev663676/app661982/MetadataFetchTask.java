/*
 * Fetches the stats page for a stream URL on a worker thread and parses its comma-separated body
 * into a ListenerStats. Every failure is mapped to a negative code instead of being thrown. read
 * returns either the stats or an Integer code, and onPostExecute tells the two apart by type. The
 * stream URL is kept in a field so the error callback can name it.
 */
package com.mivorio.dev663676.app661982;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's listener statistics from its Shoutcast server's 7.html page, found at
 * {@code <scheme>://<host>:<port>/7.html} of the stream URL. The page body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The listener is called on the main thread: onResult with the stats, or on failure
 * onError(streamUrl, code) and then onResult(ListenerStats.empty()), so the caller's progress
 * dialog is always replaced.
 */
public class MetadataFetchTask extends MetadataTask<String> {

    /** The server answered, but not with a stats page (HTTP error, or another page). */
    static final int NOT_A_STATS_PAGE = -1;
    /** Timeout or no network: worth trying again later. */
    static final int UNREACHABLE = -2;
    /** A stats page whose numbers could not be read. */
    static final int UNPARSABLE = -3;

    /**
     * Applies both to connecting and to each read, so a silent server fails after about 10 s. The
     * timeout surfaces as an IOException and is reported as UNREACHABLE.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Non-greedy with DOTALL, so it captures everything between the first <body...> tag and the
     * first </body>, across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Told the task's outcome on the main thread. */
    public interface ResultListener {
        void onResult(ListenerStats stats);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String streamUrl;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    Object read(String streamUrl) {
        // Saved before any work so onPostExecute can pass it to onError whichever path the read
        // takes.
        this.streamUrl = streamUrl;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast server sends the stats page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so an unreachable host throws here and is
            // reported as UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return NOT_A_STATS_PAGE;
            }
            return parse(readPage(connection));
        } catch (MalformedURLException e) {
            return NOT_A_STATS_PAGE;
        } catch (IOException e) {
            return UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        // Always decoded as UTF-8, whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /** The stats of a 7.html page, or the error code when the page is not one. */
    private static Object parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return NOT_A_STATS_PAGE;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        // Fewer than six commas means the body is not the stats line.
        if (fields.length < 7) {
            return NOT_A_STATS_PAGE;
        }
        try {
            // Html.fromHtml resolves entities and tags in the title, so "Tom &amp; Jerry" becomes
            // "Tom & Jerry".
            return new ListenerStats(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]),
                    Html.fromHtml(fields[6]).toString());
        } catch (NumberFormatException e) {
            // Any field that is not an integer, including an empty one, rejects the whole page.
            return UNPARSABLE;
        }
    }

    private static int number(String field) {
        // Trimming accepts spaces or line breaks around a number, but a decimal point or a
        // thousands separator still fails.
        return Integer.parseInt(field.trim());
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ListenerStats) {
            this.listener.onResult((ListenerStats) result);
        } else {
            // Any result that is not stats is an Integer code from read, so the cast holds.
            // onError comes first, so the listener learns the cause before it receives the empty
            // stats.
            this.listener.onError(this.streamUrl, (Integer) result);
            this.listener.onResult(ListenerStats.empty());
        }
    }
}
