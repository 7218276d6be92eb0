/*
 * Drives PageClient and ProgressChromeClient by calling their callbacks straight from the
 * WebView's Robolectric shadow, with no real page loading. A local HttpServer plays the start
 * URL's server and queues the path of every ping it receives. A proxy around the SharedPreferences
 * counts how often the client opens an editor. Each test gets a fresh activity, cleared preference
 * files and its own server on a free port.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jsside.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older version's clients, set on a WebView in the started app's activity as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionClientsTest {
    /**
     * Filled from the server's thread, so tests poll it with a timeout rather than read it at
     * once.
     */
    private final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Activity activity;
    private WebView webView;
    private SharedPreferences prefs;
    private final AtomicInteger edits = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; the start URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            pings.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        activity = JsSide.start().activity.get();
        // Clears the file SessionTracker keeps its total in, so the first ping of a test reports
        // pages=0.
        activity.getSharedPreferences("session_tracker", Context.MODE_PRIVATE).edit().clear().commit();
        SharedPreferences real = activity.getSharedPreferences("old", Context.MODE_PRIVATE);
        real.edit().clear().commit();
        // Counts the writes that PageClient starts.
        prefs = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> {
                    // Only edit() is counted; reads such as getString pass through uncounted.
                    if (method.getName().equals("edit")) {
                        edits.incrementAndGet();
                    }
                    return method.invoke(real, args);
                });
        webView = new WebView(activity);
        // Hands PageClient the counting proxy, not the real preferences, so every write it starts
        // shows up in edits.
        webView.setWebViewClient(new PageClient(prefs, Map.of("de", "de-DE"), webView, activity,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/start"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void langPageStoresItsLocaleMappedBackOnce() throws Exception {
        client().onPageFinished(webView, "https://minelio.de/lang");
        assertEquals("de", prefs.getString("locale", null));
        client().onPageFinished(webView, "https://minelio.org/lang?x=1");
        assertEquals("en-US", prefs.getString("locale", null));
        client().onPageFinished(webView, "https://minelio.de/fr-FR/lang");
        assertEquals("fr-FR", prefs.getString("locale", null));
        // Three finishes that each yield a different locale start exactly three writes.
        assertEquals(3, edits.get());
        client().onPageFinished(webView, "https://minelio.org/fr-FR/lang");
        client().onPageFinished(webView, "https://minelio.de/search");
        // A finish whose locale equals the stored one, and a page that is not the lang page, write
        // nothing.
        assertEquals(3, edits.get());
    }

    @Test
    public void linkToAnotherHostOpensAnotherApp() {
        // True means the WebView does not load the other host itself; the link goes out as an
        // ACTION_VIEW intent instead.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://example.com/a"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        // A link that no installed app takes leaves the page as it is.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Still true, so the WebView stays on its page even though no activity could take the
        // link.
        assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=weather"));
    }

    @Test
    public void minelioLinksAreTrackedAndPingedProxyLinksLoadUntracked() throws Exception {
        // False lets the WebView load the proxy address, and no count is kept for it.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://proxy.minelio.de/p"));
        client().onPageFinished(webView, "https://proxy.minelio.de/p");
        // The finish still pings, and with nothing counted yet the total is 0.
        assertEquals("/start?pages=0", pings.poll(10, TimeUnit.SECONDS));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://minelio.de/a"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://minelio.de/b"));
        // Links on the main host load in place; none of them started another app.
        assertNull(shadowOf(activity).getNextStartedActivity());
        client().onPageFinished(webView, "https://minelio.de/b");
        // The two tracked loads were flushed by this finish, so the ping reports 2.
        assertEquals("/start?pages=2", pings.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void progressShowsTheBarWithItsValueAndHidesItAt100() {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        webView.setWebChromeClient(new ProgressChromeClient(bar));
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // Below 100 the bar shows with its value; at 100 it hides but still takes the value.
        assertEquals(100, bar.getProgress());
    }
}
