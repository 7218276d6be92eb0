/*
 * Sends one background GET to the start URL carrying the SessionTracker's flushed page count,
 * waits only for the status code, and logs rather than throws when the request fails.
 */
package tracking;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Pings the start URL's server in the background with the number of pages flushed so far. */
public final class StatusPingTask extends AsyncTask<Void, Void, Void> {

    private final SessionTracker tracker;
    private final String startUrl;

    public StatusPingTask(SessionTracker tracker, String startUrl) {
        this.tracker = tracker;
        this.startUrl = startUrl;
    }

    @Override
    protected Void doInBackground(Void... none) {
        String ping = startUrl + (startUrl.contains("?") ? "&" : "?") + "pages=" + tracker.pages();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ping).openConnection();
            try {
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            System.err.println("Status ping failed: " + e);
        }
        return null;
    }
}
