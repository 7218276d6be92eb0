/*
 * Applies per-site JavaScript blocking and page darkening to WebViews, and relays page permission
 * requests to JS and their answers back. The constructor registers the module as a tab observer
 * and as PermissionBroker.current, which is how the page callbacks, decide and cancel are wired.
 * invalidate undoes that registration and denies everything still pending. JS pushes the blocked
 * host list and the darkening flag into volatile fields, and the page callbacks read them. Each
 * permission request gets an increasing integer id and waits in pending until answerPermission or
 * cancel removes it. A cancel also emits EVENT_CANCEL with that id.
 */
package de.minelio.metagerapp.sites;

import sitepolicy.PendingPermission;

import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeSitePolicySpec;

import domains.Utils;

import tabs.PageRegistry;

import tabs.TabObserverRegistry;

import webview.AnswerCallback;
import interception.InterceptorHolder;
import webview.PermissionBroker;
import webview.PermissionHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@code NativeSitePolicy} native module: per-site JavaScript blocking,
 * page darkening and the site permission requests forwarded to JS.
 */
@ReactModule(name = SitePolicyModule.NAME)
public final class SitePolicyModule extends NativeSitePolicySpec
        implements PermissionHandler {

    public static final String NAME = "NativeSitePolicy";
    /** Emitted when a page asks for permissions. */
    public static final String EVENT_REQUEST = "MineLioSitePermissionRequest";

    /**
     * Emitted with the request id when cancel withdraws a pending request.
     */
    public static final String EVENT_CANCEL = "MineLioSitePermissionCancel";

    /**
     * The set is only ever replaced as a whole, never changed in place, so a reader sees either
     * the old list or the new one.
     */
    private volatile Set<String> javascriptBlocked = Collections.emptySet();
    private volatile boolean darkenPages = false;

    /** Permission requests waiting for an answer from JS, by request id. */
    private final HashMap<Integer, PendingPermission> pending = new HashMap<>();
    /**
     * Ids start at 1 and only ever increase; the next id is taken in decide.
     */
    private int nextRequestId = 1;

    public SitePolicyModule(ReactApplicationContext context) {
        super(context);
        // Registering here also points InterceptorHolder.tabRegistry at the shared registry. It
        // makes this instance the permission handler, replacing any earlier one.
        TabObserverRegistry.observers.addIfAbsent(this);
        InterceptorHolder.tabRegistry = TabObserverRegistry.INSTANCE;
        PermissionBroker.current = this;
    }

    @Override
    public void setJavascriptBlockedSites(ReadableArray sites) {
        // Host names are stored lower-cased.
        HashSet<String> blocked = new HashSet<>(sites.size());
        // Null entries are skipped, and for example "Example.COM" is stored as "example.com".
        for (int i = 0, count = sites.size(); i < count; i++) {
            String host = sites.getString(i);
            if (host != null) {
                blocked.add(host.toLowerCase(Locale.ROOT));
            }
        }
        this.javascriptBlocked = blocked;
    }

    @Override
    public void setDarkenPages(boolean darken) {
        this.darkenPages = darken;
    }

    @Override
    public void answerPermission(double requestId, ReadableArray allowedKinds) {
        // Null kinds are skipped; an empty set means every kind is denied.
        HashSet<String> granted = new HashSet<>();
        for (int i = 0, count = allowedKinds.size(); i < count; i++) {
            String kind = allowedKinds.getString(i);
            if (kind != null) {
                granted.add(kind);
            }
        }
        // The answer is delivered on the UI thread.
        UiThreadUtil.runOnUiThread(() -> {
            // JS numbers arrive as double and are cast back to the int key. An id that is unknown,
            // already answered or cancelled finds nothing, so a second answer for the same id does
            // nothing.
            PendingPermission request = pending.remove((int) requestId);
            if (request != null && request.answer != null) {
                request.answer.deliver(granted);
            }
        });
    }

    // region: page policy

    @Override
    public void onPageStarted(WebView view, String url) {
        applyDarkening(view);
        boolean jsAllowed = javascriptAllowed(url);
        WebSettings settings = view.getSettings();
        // The setting is written only when it differs, so a page is reloaded at most once per
        // change of policy.
        if (settings.getJavaScriptEnabled() != jsAllowed) {
            settings.setJavaScriptEnabled(jsAllowed);
            // Reload so the changed JavaScript setting applies to the page.
            view.post(view::reload);
        }
    }

    @Override
    public void onMainFrameRequest(WebView view, String url) {
        boolean jsAllowed = javascriptAllowed(url);
        // The settings are applied later through view.post, without a reload, unlike
        // onPageStarted.
        view.post(() -> applyFrameSettings(view, jsAllowed));
    }

    private boolean javascriptAllowed(String url) {
        Set<String> blocked = javascriptBlocked;
        // With nothing blocked, every URL is allowed without being parsed.
        if (blocked.isEmpty()) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        // URLs without a host, such as about:blank, always keep JavaScript allowed.
        if (host == null) {
            return true;
        }
        // The host is blocked when any suffix Utils returns is in the set.
        List<String> suffixes = Utils.domainSuffixes(host.toLowerCase(Locale.ROOT));
        for (String suffix : suffixes) {
            if (blocked.contains(suffix)) {
                return false;
            }
        }
        return true;
    }

    private void applyDarkening(WebView view) {
        // Algorithmic darkening where the WebView supports it, otherwise force-dark.
        boolean enabled = darkenPages;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // Written only when the current value differs; the force-dark branch below sets its
            // value every time.
            if (WebSettingsCompat.isAlgorithmicDarkeningAllowed(view.getSettings()) != enabled) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), enabled);
            }
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(view.getSettings(), enabled
                    ? WebSettingsCompat.FORCE_DARK_AUTO
                    : WebSettingsCompat.FORCE_DARK_OFF);
        }
    }

    /** Applies the JavaScript and darkening settings for a main-frame request. */
    private void applyFrameSettings(WebView view, boolean jsAllowed) {
        WebSettings settings = view.getSettings();
        if (settings.getJavaScriptEnabled() != jsAllowed) {
            settings.setJavaScriptEnabled(jsAllowed);
        }
        applyDarkening(view);
    }
    // endregion

    // region: PermissionHandler
    public void decide(WebView view, String origin, String[] kinds, AnswerCallback answer) {
        if (!getReactApplicationContext().hasActiveReactInstance()) {
            // Without an active React instance nobody can answer: deny.
            answer.deliver(Collections.emptySet());
            return;
        }
        // The id is taken and the request stored before the event is emitted, so an answer can
        // always find it.
        int requestId = nextRequestId++;
        pending.put(requestId, new PendingPermission(new WeakReference<>(view), answer));
        ReactContext context = getReactApplicationContext();
        WritableMap event = Arguments.createMap();
        event.putInt("requestId", requestId);
        String tabId = PageRegistry.tabIdOf(view);
        if (tabId != null) {
            event.putString("tabId", tabId);
        } else {
            event.putNull("tabId");
        }
        event.putString("origin", origin);
        int length = kinds.length;
        // Empty and single-element arrays use immutable lists; longer ones are copied into an
        // ArrayList.
        List<String> kindList = length != 0
                ? (length != 1 ? new ArrayList<>(Arrays.asList(kinds)) : Collections.singletonList(kinds[0]))
                : Collections.emptyList();
        event.putArray("kinds", Arguments.fromList(kindList));
        context.emitDeviceEvent(EVENT_REQUEST, event);
    }

    public void cancel(WebView view) {
        // Denies every pending request of this view and tells JS about it.
        Map<Integer, PendingPermission> matching = new LinkedHashMap<>();
        // Matches are collected first, because removing from pending while iterating its entrySet
        // would throw ConcurrentModificationException. A request whose view was garbage-collected
        // has a null reference and never matches.
        for (Map.Entry<Integer, PendingPermission> entry : pending.entrySet()) {
            if (entry.getValue().view.get() == view) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        for (int requestId : matching.keySet()) {
            PendingPermission request = pending.remove(requestId);
            if (request != null && request.answer != null) {
                request.answer.deliver(Collections.emptySet());
            }
            // The cancel event is emitted for every matched id, even when the request has no
            // answer callback.
            ReactContext context = getReactApplicationContext();
            WritableMap event = Arguments.createMap();
            event.putInt("requestId", requestId);
            context.emitDeviceEvent(EVENT_CANCEL, event);
        }
    }
    // endregion

    /** Denies every pending request. */
    private void cancelPendingNow() {
        for (PendingPermission request : pending.values()) {
            // Each request is denied with an empty set before the map is cleared.
            request.answer.deliver(Collections.emptySet());
        }
        pending.clear();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void invalidate() {
        TabObserverRegistry.observers.remove(this);
        // The field is cleared only if it still points here, so a newer instance that registered
        // later keeps its place.
        if (PermissionBroker.current == this) {
            PermissionBroker.current = null;
        }
        // Runs on the UI thread, the same thread answerPermission uses to read pending.
        UiThreadUtil.runOnUiThread(this::cancelPendingNow);
        super.invalidate();
    }
}
