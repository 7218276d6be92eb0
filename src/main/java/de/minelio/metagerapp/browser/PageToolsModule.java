package de.minelio.metagerapp.browser;

import com.facebook.react.module.annotations.ReactModule;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import de.minelio.metagerapp.specs.NativePageToolsSpec;

import pullrefresh.PullRefreshRegistry;

import tabs.PageRegistry;

import companions.PageToolsCompanion;

import webviews.WebViewRegistry;

/**
 * Per-page WebView services: **find-in-page**, clearing its highlights, and the
 * **pull-to-refresh** gesture. Find-in-page is per-WebView state (the
 * framework keeps the active match, query and count), so [find] starts the search
 * on the WebView's own find controller (`findAllAsync`) and
 * [findNext] steps it; each result is reported back over the
 * [EVENT_RESULT] device event (`{tabId, activeMatch, matchCount, done}`).
 *
 * Tab-scoped: every call addresses a WebView by `tabId`, found via
 * [WebViewRegistry].
 */
@ReactModule(name = PageToolsModule.NAME)
public final class PageToolsModule extends NativePageToolsSpec {

	public static final String NAME = "NativePageTools";
	public static final String EVENT_RESULT = "MineLioFindResult";
	public static final String EVENT_PULL = "MineLioPullProgress";

	/** Swipe distance (in dp) that maps to a full progress/release of the pull. */
	private static final float PULL_THRESHOLD_DP = 96f;
	/**
	 * Progress is sent native→JS on 5%-wide bands, not every frame.
	 */
	private static final int PULL_STEPS = 20;

	@NonNull
	public static final PageToolsCompanion Companion = new PageToolsCompanion();

	/**
	 * The last reported progress step; updates within the same step are dropped,
	 * except on release, which resets it to -1.
	 */
	private int lastStep = -1;

	public PageToolsModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public final String getName() {
		return NAME;
	}

	/**
	 * Run the search in the tab's WebView and report the active match + count.
	 * An empty [query] clears every match. The listener is set before the
	 * search so the first result event already reports the count.
	 */
	@Override
	public void find(@NonNull final String tabId, @NonNull final String query) {
		// WebView calls must run on the UI thread, so the search is posted there.
		UiThreadUtil.runOnUiThread(() -> findInView(this, tabId, query));
	}

	/** Advance (or rewind) to the next/previous match. */
	@Override
	public void findNext(@NonNull final String tabId, final boolean forward) {
		UiThreadUtil.runOnUiThread(() -> findNextInView(this, tabId, forward));
	}

	/**
	 * Drop all find highlights and detach the find listener.
	 */
	@Override
	public void clear(@NonNull final String tabId) {
		UiThreadUtil.runOnUiThread(() -> clearInView(this, tabId));
	}

	@Override
	public void setPullToRefresh(final boolean enabled) {
		// Only one module at a time receives pulls. Disabling clears the target even if another
		// module set it.
		PullRefreshRegistry.target = enabled ? this : null;
	}

	/**
	 * Drives the pull: fold the raw pixel drag into a 0–1 progress against the
	 * threshold, emit it to JS, and trigger `WebView.reload()` when a release
	 * happens past the threshold.
	 */
	public void onPull(
		@NonNull final WebView view,
		final float dragPx,
		final boolean released
	) {
		// A pull on a WebView not registered to a tab is ignored and no event is sent.
		final var tabId = PageRegistry.tabIdOf(view);
		if (tabId == null) return;
		// The threshold is in pixels, 96dp times the screen density. At density 2.75 it is 264px,
		// so a 132px drag reports progress 0.5.
		final var threshold = PULL_THRESHOLD_DP * view.getResources().getDisplayMetrics().density;
		// Capped at 1, so dragging past the threshold still reports full progress and no more.
		final var progress = Math.min(dragPx / threshold, 1f);
		// A refresh happens only when the finger is lifted at full progress. Letting go earlier
		// just ends the pull.
		final var refreshing = released && progress >= 1f;
		// The reload starts before the event is emitted, so JS receives `refreshing: true` after
		// the reload has begun.
		if (refreshing) view.reload();
		// Steps are 5% bands: progress 0.37 gives step 7, and every progress from 0.35 up to 0.40
		// shares that step.
		final var step = (int) (progress * PULL_STEPS);
		// A release always emits, even when its step matches the last one sent, so JS never misses
		// the end of a pull.
		if (!released && step == lastStep) return;
		// Resetting to -1 after a release means the first move of the next pull always emits,
		// because a non-negative drag never yields step -1.
		lastStep = released ? -1 : step;
		final WritableMap map = Arguments.createMap();
		map.putString("tabId", tabId);
		map.putDouble("progress", progress);
		map.putBoolean("released", released);
		map.putBoolean("refreshing", refreshing);
		getReactApplicationContext().emitDeviceEvent(EVENT_PULL, map);
	}

	@Override
	public void invalidate() {
		// The target is cleared only if it is still this module, so a newer module's registration
		// is kept.
		if (PullRefreshRegistry.target == this) PullRefreshRegistry.target = null;
		super.invalidate();
	}

	// region Helper functions

	private static void findInView(
		@NonNull final PageToolsModule module,
		@NonNull final String tabId,
		@NonNull final String query
	) {
		final WebView view = WebViewRegistry.findWebView(
			module.getReactApplicationContext().getCurrentActivity(),
			tabId
		);
		// If the tab's WebView is not found, no result event is sent.
		if (view == null) return;
		// An empty query reports 0 of 0 with `done` set. The existing find listener is left
		// attached.
		if (query.length() == 0) {
			view.clearMatches();
			module.report(tabId, 0, 0, true);
			return;
		}
		// This replaces any earlier listener on the view, so results are reported only for the
		// latest call's tabId.
		view.setFindListener(
			(activeMatch, matchCount, done) -> module.report(tabId, activeMatch, matchCount, done)
		);
		view.findAllAsync(query);
	}

	private static void findNextInView(
		@NonNull final PageToolsModule module,
		@NonNull final String tabId,
		final boolean forward
	) {
		final WebView view = WebViewRegistry.findWebView(
			module.getReactApplicationContext().getCurrentActivity(),
			tabId
		);
		if (view != null) view.findNext(forward);
	}

	private static void clearInView(
		@NonNull final PageToolsModule module,
		@NonNull final String tabId
	) {
		final WebView view = WebViewRegistry.findWebView(
			module.getReactApplicationContext().getCurrentActivity(),
			tabId
		);
		if (view == null) return;
		view.clearMatches();
		view.setFindListener(null);
	}

	private void report(
		@NonNull final String tabId,
		final int activeMatch,
		final int matchCount,
		final boolean done
	) {
		final WritableMap map = Arguments.createMap();
		map.putString("tabId", tabId);
		map.putInt("activeMatch", activeMatch);
		map.putInt("matchCount", matchCount);
		map.putBoolean("done", done);
		getReactApplicationContext().emitDeviceEvent(EVENT_RESULT, map);
	}

	// endregion Helper functions
}
