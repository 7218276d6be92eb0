package de.minelio.metagerapp.blocklist;

import kotlin.collections.SetsKt;

import com.facebook.react.module.annotations.ReactModule;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;

import de.minelio.metagerapp.specs.NativeRequestBlockerSpec;

import interception.InterceptorHolder;
import interception.RequestInterceptor;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import blocking.PageObserver;
import blocking.PageRecord;
import blocking.RequestBlockerCompanion;
import blocking.RequestRules;
import blocking.ViewPages;

import domains.Utils;

import tabs.TabObserverRegistry;

/**
 * Drives the tracker blocklist from JS and reports, per tab, what was blocked
 * and which third parties the page pulled in.
 *
 * The blocking decisions happen in {@link #shouldIntercept} without a round
 * trip to JS. JS only feeds the lists ({@link #updateRules}) and reads the
 * statistics.
 *
 * Everything is attributed to the <em>intercepted page</em>: the record a main
 * frame request opens on {@link #pagesOf the view's pages} and that the
 * sub-resource requests after it show up on.
 *
 * <ul>
 *   <li>Each host is remembered once, with its final verdict (blocked wins).</li>
 *   <li>The main frame itself is never recorded, as a host or as a block.</li>
 * </ul>
 *
 * JS reading a {@link PageRecord#stale stale} record gets the same "unknown"
 * outcome as for a tab that was never intercepted.
 */
@ReactModule(name = RequestBlockerModule.NAME)
public final class RequestBlockerModule extends NativeRequestBlockerSpec implements RequestInterceptor {

    /**
     * The name JS uses to look this module up; it must match the name in the annotation above.
     */
    public static final String NAME = "NativeRequestBlocker";

    public static final RequestBlockerCompanion Companion = new RequestBlockerCompanion();

    /**
     * Distinct hosts recorded per page. Checked before {@link
     * java.util.concurrent.ConcurrentMap#merge} so the cap bounds memory as
     * well as the map size.
     */
    private static final int MAX_HOSTS = 300;

    private static final int MAX_HISTORY = 20;

    /**
     * An empty plain-text body that answers every blocked request. The one instance is shared.
     */
    private static final WebResourceResponse BLOCKED_RESPONSE =
            new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));

    private final RequestRules blocker = new RequestRules();
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    // The pages of each view, keyed weakly by the view.
    private final Map<WebView, ViewPages> views = Collections.synchronizedMap(new WeakHashMap<>());

    // Tab id to its view, held weakly so a discarded tab's view can be collected.
    private final ConcurrentHashMap<String, WeakReference<WebView>> tabViews = new ConcurrentHashMap<>();

    // Registered with TabObserverRegistry on create and removed again when the
    // module is invalidated — they share one lifecycle.
    private final PageObserver pageObserver = new PageObserver(this);

    // Replaced as a whole from {@link #setPausedSites}: a volatile reference
    // instead of a lock.
    private volatile Set<String> pausedSites = SetsKt.emptySet();

    public RequestBlockerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Nothing is blocked until the first updateRules.
        blocker.blockedAlways = SetsKt.emptySet();
        blocker.blockedThirdPartyOnly = SetsKt.emptySet();
        blocker.exceptions = SetsKt.emptySet();
        // The module constructed last becomes the interceptor and registers its page observer.
        InterceptorHolder.interceptor = this;
        TabObserverRegistry.observers.addIfAbsent(pageObserver);
        InterceptorHolder.tabRegistry = TabObserverRegistry.INSTANCE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void invalidate() {
        TabObserverRegistry.observers.remove(pageObserver);
        super.invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    @Override
    public void setPausedSites(ReadableArray sites) {
        pausedSites = RequestBlockerCompanion.toHostSet(Companion, sites);
    }

    private boolean isPaused(String host) {
        // Read once, so the loop checks a single set even if setPausedSites replaces it meanwhile.
        Set<String> paused = pausedSites;
        if (paused.isEmpty()) {
            return false;
        }
        String lower = host.toLowerCase(java.util.Locale.ROOT);
        List<String> suffixes = Utils.domainSuffixes(lower);
        // A paused entry matches if it equals any suffix Utils.domainSuffixes returns for the
        // host.
        for (String suffix : suffixes) {
            if (paused.contains(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateRules(ReadableArray blockedAlways,
                            ReadableArray blockedThirdPartyOnly,
                            ReadableArray exceptions) {
        // All three sets are built before any is installed. If converting one throws, the old
        // rules stay.
        HashSet<String> alwaysSet = RequestBlockerCompanion.toHostSet(Companion, blockedAlways);
        HashSet<String> thirdPartySet = RequestBlockerCompanion.toHostSet(Companion, blockedThirdPartyOnly);
        HashSet<String> exceptionsSet = RequestBlockerCompanion.toHostSet(Companion, exceptions);
        blocker.blockedAlways = alwaysSet;
        blocker.blockedThirdPartyOnly = thirdPartySet;
        blocker.exceptions = exceptionsSet;
    }

    @Override
    public void blockedOnPage(String tabId, Promise promise) {
        PageRecord page = pageOfTab(tabId);
        // A stale page rejects like a tab that was never intercepted.
        AtomicInteger blockedCount = (page == null || page.stale) ? null : page.blockedCount;
        final Integer blocked = (blockedCount == null) ? null : blockedCount.get();
        if (blocked == null) {
            promise.reject("unknown_tab", "No intercepted page for tab " + tabId);
            return;
        }
        // Passed as a double, the number type of the JS bridge.
        promise.resolve((double) blocked);
    }

    @Override
    public void thirdPartiesOnPage(String tabId, Promise promise) throws JSONException {
        PageRecord page = pageOfTab(tabId);
        if (page == null || page.stale) {
            promise.reject("unknown_tab", "No intercepted page for tab " + tabId);
            return;
        }
        var hosts = new JSONArray();
        // Sorted by host so JS gets a stable order. Hosts are unique as map keys.
        Comparator<Map.Entry<String, Boolean>> byHost = (left, right) -> left.getKey().compareTo(right.getKey());
        for (Map.Entry<String, Boolean> entry : kotlin.collections.CollectionsKt.sortedWith(page.hosts.entrySet(), byHost)) {
            hosts.put(new JSONObject().put("host", entry.getKey()).put("blocked", entry.getValue().booleanValue()));
        }

        // Sent as one JSON string of {host, blocked} objects.
        promise.resolve(hosts.toString());
    }

    @Override
    public WebResourceResponse shouldIntercept(WebView view,
                                               WebResourceRequest request) {
        ViewPages pages = pagesOf(view);

        // A main frame only opens a pending page and is never blocked, even when its host is
        // listed.
        if (request.isForMainFrame()) {
            String host = request.getUrl().getHost();
            if (host != null) {
                host = host.toLowerCase(java.util.Locale.ROOT);
            }
            var page = new PageRecord(host);
            synchronized (pages) {
                pages.pending = page;
            }

            remember(view);
            return null;
        }

        String host = request.getUrl().getHost();
        if (host == null) return null;
        host = host.toLowerCase(java.util.Locale.ROOT);

        PageRecord page = pageFor(pages, request);

        String pageHost;
        pageHost = page != null ? page.host : null;

        // With no page host nothing is third party, so only blockedAlways can block.
        boolean thirdParty = pageHost != null && Utils.isThirdParty(host, pageHost);

        boolean blocked = false;
        // A pause applies by the page's host. Without a page host the lists still apply.
        if (enabled.get() && (pageHost == null || !isPaused(pageHost))) {
            String lower = host.toLowerCase(java.util.Locale.ROOT);
            if (lower.length() != 0) {
                // An exception on any suffix of the host overrules both lists.
                boolean excepted = false;
                for (String suffix : Utils.domainSuffixes(lower)) {
                    if (blocker.exceptions.contains(suffix)) {
                        excepted = true;
                        break;
                    }
                }
                if (!excepted) {
                    for (String suffix : Utils.domainSuffixes(lower)) {
                        if (blocker.blockedAlways.contains(suffix)
                                || (thirdParty && blocker.blockedThirdPartyOnly.contains(suffix))) {
                            blocked = true;
                            break;
                        }
                    }
                }
            }
        }

        // Recorded once per host; a blocked verdict wins.
        if (thirdParty || blocked) {
            if (page != null) {
                ConcurrentHashMap<String, Boolean> pageHosts = page.hosts;
                // A host already on the page still merges past the cap, so an allowed host can
                // still turn blocked. A new host after 300 distinct ones is dropped.
                if (pageHosts.size() < MAX_HOSTS || pageHosts.containsKey(host)) {
                    // OR keeps a blocked verdict. Allowed then blocked gives true, and blocked
                    // then allowed stays true.
                    pageHosts.merge(host, blocked, (oldIsBlocked, newIsBlocked) -> oldIsBlocked || newIsBlocked);
                }
            }
        }

        if (blocked) {
            if (page != null) {
                AtomicInteger blockedCount = page.blockedCount;
                if (blockedCount != null) {
                    blockedCount.incrementAndGet();
                }
            }
            return BLOCKED_RESPONSE;
        }
        return null;
    }

    /**
     * The page a sub-resource request belongs to: the latest page, unless the
     * host {@link RequestBlockerCompanion#hostOf} reports for the request is a
     * third party to it and belongs to another recorded page of the view.
     */
    private PageRecord pageFor(ViewPages pages, WebResourceRequest request) {
        synchronized (pages) {
            // A pending page wins, so requests after a main-frame request count for the new page
            // before it becomes current.
            PageRecord current = pages.pending != null ? pages.pending : pages.current;

            String requestHost = RequestBlockerCompanion.hostOf(Companion, request);
            String currentHost = current != null ? current.host : null;
            // Only a request whose host is third party to the latest page is looked up on older
            // pages. An unknown host on either side keeps the latest page.
            if (requestHost == null || currentHost == null || !Utils.isThirdParty(requestHost, currentHost)) {
                return current;
            }

            // Current page first, then the previous one; missing pages are skipped.
            List<PageRecord> others = kotlin.collections.CollectionsKt.listOfNotNull(new PageRecord[]{pages.current, pages.previous});
            for (PageRecord page : others) {
                // The latest page was already tested above.
                if (page == current) continue;

                String host = page.host;
                // The first page the request host is first party to takes it, such as a late
                // request from the page just navigated away from.
                if (host != null && !Utils.isThirdParty(requestHost, host)) {
                    return page;
                }
            }
            return current;
        }
    }

    /**
     * Null for an unknown tab, a collected view, or a view never intercepted. Unlike pageFor, the
     * current page wins over a pending one.
     */
    private PageRecord pageOfTab(String tabId) {
        WeakReference<WebView> viewRef = tabViews.get(tabId);
        if (viewRef == null) return null;
        WebView view = viewRef.get();
        if (view == null) return null;
        ViewPages pages;
        synchronized (views) {
            pages = views.get(view);
        }
        if (pages == null) return null;
        synchronized (pages) {
            return pages.current != null ? pages.current : pages.pending;
        }
    }

    /** The pages of a view, created on first use. */
    public final ViewPages pagesOf(WebView view) {
        // The lock spans both get and put, so two threads cannot each create pages for one view
        // and lose the records of one of them.
        synchronized (views) {
            ViewPages pages = views.get(view);
            if (pages == null) {
                pages = new ViewPages();
                views.put(view, pages);
            }
            return pages;
        }
    }

    /** Makes the tab behind a view known to the JS-facing accessors. */
    public final void remember(WebView view) {
        // A view with no tab id is still intercepted but cannot be read from JS.
        String tabId = tabs.PageRegistry.tabIdOf(view);
        if (tabId != null) {
            tabViews.put(tabId, new WeakReference<>(view));
        }
    }

}
