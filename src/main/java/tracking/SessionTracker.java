package tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the pages loaded through tracked links, per host, until they are flushed into the total
 * that the status ping reports.
 */
public final class SessionTracker {

    private final SharedPreferences prefs;
    private final Map<String, Integer> pending = new HashMap<>();

    public SessionTracker(Context context) {
        prefs = context.getSharedPreferences("session_tracker", Context.MODE_PRIVATE);
    }

    public synchronized void track(URL url) {
        pending.putIfAbsent(url.getHost(), 0);
    }

    public synchronized void increment(URL url, int count) {
        pending.merge(url.getHost(), count, Integer::sum);
    }

    /** True when a tracked link led to this page's host and its count is not flushed yet. */
    public synchronized boolean shouldFlush(URL url) {
        return pending.containsKey(url.getHost());
    }

    public synchronized void flush() {
        int pages = pages();
        for (int count : pending.values()) {
            pages += count;
        }
        prefs.edit().putInt("pages", pages).apply();
        pending.clear();
    }

    /** Pages flushed so far. */
    public int pages() {
        return prefs.getInt("pages", 0);
    }
}
