package com.torvalin.Sholawatmuhammadhadiassegaf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/***
 * Fetches a live stream's status page, "7.html" at the root of the stream's server, and reads it
 * into a StreamInfo. The page's body holds seven comma-separated values: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title (the
 * title may itself hold commas). The listener gets null when the address fails or the page has
 * another shape.
 */
public class MetadataFetchTask extends MetadataTask<String, StreamInfo> {

    /***
     * Receives the stream info on the main thread; null when there is none.
     */
    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(new URL(streamUris[0]), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Each limit is 10 s, so a silent server ends the task with null instead of blocking
            // it.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends its status page to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code but 200 gives null, the same as a page of the wrong shape.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                // The page is decoded as UTF-8 whatever charset the server names.
                return parse(page.toString("UTF-8"));
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            // Network and address failures give null, like an unreadable page.
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onStreamInfo(info);
        }
    }

    /***
     * Reads the status page.
     * @param page    the page's text, with or without its html around the body
     * @return        the values, or null when the body is not seven comma-separated values
     */
    static StreamInfo parse(String page) {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // The tags are searched in a lowercased copy so that "<BODY>" matches too. The offsets
        // found are then used on the original page.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // A page with no closing tag takes everything after "<body>". Only a bare "<body>" is
            // found; a tag with attributes leaves the whole page as the body.
            body = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps the commas of the title, e.g. "5,1,10,100,4,128,A, B" gives the
        // title "A, B".
        String[] values = body.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // Any of the first six values that is not an integer gives null.
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
