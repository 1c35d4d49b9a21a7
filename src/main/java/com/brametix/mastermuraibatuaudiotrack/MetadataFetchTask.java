/*
 * Fetches a live stream server's status page on a background worker, strips its HTML and parses
 * the seven comma-separated fields into a TrackInfo. A failure returns null and leaves an error
 * code in a field. onPostExecute then calls onError with that code and afterwards passes null to
 * onTrackInfo, so the listener gets both calls.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, 7.html on the stream's scheme,
 * host and port: one line "current,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {

    public interface TrackInfoListener {
        /** The status, or null after onError. */
        void onTrackInfo(TrackInfo info);

        /** -1: no page, -3: a page of another shape (both: don't ask again), -2: no connection. */
        void onError(String url, int code);
    }

    private final TrackInfoListener listener;
    /**
     * This is kept so that onError can report the stream URL rather than the status page URL.
     */
    private String url;
    private int error;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];

        try {
            HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server gives its status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                StringBuilder page = new StringBuilder();

                // A page with any status other than 200 stays empty, and parse turns that into -1.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));

                    for (String line; (line = reader.readLine()) != null; ) {
                        // The lines are joined with no separator, since the status is expected on
                        // one line.
                        page.append(line);
                    }
                }
                // Html.fromHtml removes the tags, so a page such as
                // "<body>1,1,9,50,4,128,Song</body>" reaches parse as the bare line.
                return parse(Html.fromHtml(page.toString()).toString().trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure to connect or read is -2, including a failure while reading the status
            // code.
            error = -2;
            return null;
        }
    }

    private TrackInfo parse(String text) {
        // The limit of 7 keeps commas inside the title. "3,1,10,100,5,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] values = text.split(",", 7);

        if (text.length() == 0) {
            error = -1;
        } else if (values.length < 7) {
            error = -3;
        } else {
            try {
                return new TrackInfo(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]), values[6].trim());
            } catch (NumberFormatException e) {
                // If any of the first six fields is not an integer, the result is -3.
                error = -3;
            }
        }
        return null;
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onTrackInfo(info);
    }
}
