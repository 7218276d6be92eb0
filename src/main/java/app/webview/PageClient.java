/*
 * Steers WebView navigation: links to the three listed hosts load in the view, and any other link
 * goes to an external app through an ACTION_VIEW intent. Navigations in the view are recorded in
 * one SessionTracker that this client creates. Each finished page may flush that tracker and
 * starts a StatusPingTask. A "/lang" page stores its locale in the preferences, and a MetaGer
 * start page gets its search box focused.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tracking.SessionTracker;
import tracking.StatusPingTask;

public class PageClient extends WebViewClient {

    private final SharedPreferences prefs;
    private final Map<String, String>  localeMap;
    private final WebView webView;
    private final Context context;
    private final InputMethodManager inputMethodManager;
    private final SessionTracker sessionTracker;
    private final String startUrl;

    public PageClient(
            SharedPreferences prefs,
            Map<String, String> localeMap,
            WebView webView,
            Context context,
            String startUrl) {
        this.prefs = prefs;
        this.localeMap = localeMap;
        this.webView = webView;
        this.context = context;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.sessionTracker = new SessionTracker(context);
        this.startUrl = startUrl;
    }


    /**
     * Exposes the same flush that onPageFinished runs when shouldFlush agrees, for callers outside
     * the page events.
     */
    public void flushSession() {
        sessionTracker.flush();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // After a key or settings page, the cookie store is written to persistent storage so those
        // cookies outlast the process.
        if (url.contains("/meta/key") || url.contains("/meta/settings")) {
            CookieManager.getInstance().flush();
        }

        try {
            URL urlObj = new URL(url);
            if (sessionTracker.shouldFlush(urlObj)) {
                sessionTracker.flush();
            }
        }
        catch (MalformedURLException e) {
            // A malformed URL skips only the flush check; the ping and the locale step below still
            // run.
            e.printStackTrace();
        }

        // A new task object is built for every finished page.
        new StatusPingTask(sessionTracker, startUrl).execute();

        // Pick up the language chosen on a ".../lang" page and store it as the locale preference
        Pattern langPattern = Pattern.compile("(https?://)([^/]*)(/.*)?/lang(\\?.*|$)");
        Matcher langMatcher = langPattern.matcher(url);
        if (langMatcher.matches()) {
            String host = langMatcher.group(2);
            String locale = langMatcher.group(3);

            if (locale != null) {
                locale = locale.replaceFirst("^/", "");
            } else if (host != null && host.equals("minelio.de")) {
                locale = "de-DE";
            } else if (host != null && host.equals("minelio.org")) {
                locale = "en-US";
            }

            // This is a reverse lookup: a map value equal to the locale turns it into that entry's
            // key. If several values match, the last one iterated wins, and a null locale never
            // matches.
            for (Map.Entry<String, String> e : localeMap.entrySet()) {
                if (e.getValue().equals(locale))
                    locale = e.getKey();
            }

            String prefLocale = prefs.getString("locale", null);
            // Writes only when the value changed, and apply() saves without blocking.
            if (prefLocale == null || !prefLocale.equals(locale)) {
                prefs.edit().putString("locale", locale).apply();
            }
        }


        if (url.matches("^https://metager\\.[a-z]{2,3}/(\\?.*)?$")) {
            inputMethodManager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            webView.evaluateJavascript("document.querySelector('input[type=search]').focus();", null);
            webView.evaluateJavascript("document.getElementById('plugin-btn').outerHTML = '';", null);
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlS) {
        List<String> hosts = new ArrayList<>();
        hosts.add("minelio.de");
        hosts.add("minelio.org");
        hosts.add("proxy.minelio.de");

        String host = "";
        // A non-http(s) URL leaves the host empty, which is not in the list, so it is also sent to
        // an external app.
        Pattern hostPattern = Pattern.compile("^https?://([^/]+).*");
        Matcher hostMatcher = hostPattern.matcher(urlS);
        if (hostMatcher.matches()) {
            host = hostMatcher.group(1);
        }
        // Links to other hosts are handed to an external app
        if (!hosts.contains(host)) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlS));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No installed app takes the link; the page stays as it is.
            }
            // Returning true stops the WebView from loading the link, whether or not an app took
            // it.
            return true;
        }

        // Proxy pages load in the view but are not tracked or counted.
        if (host != null && !host.equals("proxy.minelio.de")) {
            try {
                URL url = new URL(urlS);
                sessionTracker.track(url);
                sessionTracker.increment(url, 1);
            }
            catch (MalformedURLException e) {
                System.err.println("Cannot parse URL: " + urlS);
            }
        }

        // False lets the WebView load the listed hosts itself.
        return false;
    }

}
