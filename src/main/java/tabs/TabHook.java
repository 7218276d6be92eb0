package tabs;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.DownloadHandler;

import de.minelio.metagerapp.browser.PageToolsModule;

import interception.InterceptorHolder;
import interception.RequestInterceptor;

import java.util.ArrayList;
import java.util.List;

import pullrefresh.PullRefreshRegistry;

import registry.PressRegistry;

import webview.AnswerCallback;
import webview.PermissionBroker;
import webview.PermissionHandler;

/**
 * The one place a tab's WebView is handed to, with its tab id. It connects the WebView to the
 * registries that the modules fill: page events and requests, permission requests, long presses,
 * the pull gesture at the top of the page and downloads.
 */
public final class TabHook {
	/** The engine's permission resources and the kinds that the JS side knows them by. */
	private static final String[][] KINDS = {
			{PermissionRequest.RESOURCE_VIDEO_CAPTURE, "camera"},
			{PermissionRequest.RESOURCE_AUDIO_CAPTURE, "microphone"},
			{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, "protectedMedia"},
			{PermissionRequest.RESOURCE_MIDI_SYSEX, "midi"}};

	private static final String GEOLOCATION = "geolocation";

	private TabHook() {
	}

	public static void attach(final WebView view, final String tabId) {
		PageRegistry.register(view, tabId);
		view.setWebViewClient(new TabClient());
		view.setWebChromeClient(new TabChromeClient(view));
		view.setOnLongClickListener(pressed -> reportPress(view));
		view.setOnTouchListener(new PullGesture());
		DownloadHandler downloads = new DownloadHandler(view.getContext().getSystemService(DownloadManager.class));
		view.setDownloadListener(downloads);
		synchronized (PressRegistry.downloadListeners) {
			PressRegistry.downloadListeners.put(view, downloads);
		}
	}

	private static final class TabClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
			TabObserver registry = InterceptorHolder.tabRegistry;
			if (registry != null && request.isForMainFrame()) {
				registry.onMainFrameRequest(view, request.getUrl().toString());
			}
			RequestInterceptor interceptor = InterceptorHolder.interceptor;
			return interceptor == null ? null : interceptor.shouldIntercept(view, request);
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			TabObserver registry = InterceptorHolder.tabRegistry;
			if (registry != null) {
				registry.onPageStarted(view, url);
			}
		}
	}

	private static final class TabChromeClient extends WebChromeClient {
		private final WebView view;

		TabChromeClient(final WebView view) {
			this.view = view;
		}

		@Override
		public void onPermissionRequest(final PermissionRequest request) {
			List<String> kinds = new ArrayList<>();
			for (String resource : request.getResources()) {
				for (String[] kind : KINDS) {
					if (kind[0].equals(resource)) {
						kinds.add(kind[1]);
					}
				}
			}
			PermissionHandler handler = PermissionBroker.current;
			if (handler == null || kinds.isEmpty()) {
				request.deny();
				return;
			}
			// Resources the JS side has no kind for are never granted.
			AnswerCallback answer = granted -> {
				List<String> resources = new ArrayList<>();
				for (String[] kind : KINDS) {
					if (granted.contains(kind[1]) && kinds.contains(kind[1])) {
						resources.add(kind[0]);
					}
				}
				if (resources.isEmpty()) {
					request.deny();
				} else {
					request.grant(resources.toArray(new String[0]));
				}
			};
			handler.decide(view, request.getOrigin().toString(), kinds.toArray(new String[0]), answer);
		}

		@Override
		public void onPermissionRequestCanceled(final PermissionRequest request) {
			PermissionHandler handler = PermissionBroker.current;
			if (handler != null) {
				handler.cancel(view);
			}
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			PermissionHandler handler = PermissionBroker.current;
			if (handler == null) {
				callback.invoke(origin, false, false);
				return;
			}
			handler.decide(view, origin, new String[] {GEOLOCATION},
					granted -> callback.invoke(origin, granted.contains(GEOLOCATION), false));
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			PermissionHandler handler = PermissionBroker.current;
			if (handler != null) {
				handler.cancel(view);
			}
		}
	}

	/** Reports a long press on a link or image; the engine tells the link's URL, text and image. */
	private static boolean reportPress(final WebView view) {
		PressRegistry.PressReporter reporter = PressRegistry.pressReporter;
		WebView.HitTestResult hit = view.getHitTestResult();
		if (reporter == null || hit == null) {
			return false;
		}
		int type = hit.getType();
		if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE && type != WebView.HitTestResult.IMAGE_TYPE
				&& type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			return false;
		}
		String extra = hit.getExtra() == null ? "" : hit.getExtra();
		boolean link = type == WebView.HitTestResult.SRC_ANCHOR_TYPE;
		Handler handler = new Handler(Looper.getMainLooper(), message -> {
			Bundle data = message.getData();
			reporter.report(view, or(data.getString("url"), link ? extra : ""), or(data.getString("title"), ""),
					or(data.getString("src"), link ? "" : extra));
			return true;
		});
		view.requestFocusNodeHref(handler.obtainMessage());
		return true;
	}

	private static String or(final String value, final String fallback) {
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** A downward drag that starts at the top of the page; the WebView gets the touches too. */
	private static final class PullGesture implements View.OnTouchListener {
		private float startY = Float.NaN;

		private boolean pulling;

		@Override
		public boolean onTouch(final View touched, final MotionEvent event) {
			WebView view = (WebView) touched;
			int action = event.getActionMasked();
			float drag = Math.max(0f, event.getY() - startY);
			PageToolsModule target = PullRefreshRegistry.target;
			if (action == MotionEvent.ACTION_DOWN) {
				startY = view.getScrollY() == 0 ? event.getY() : Float.NaN;
				pulling = false;
			} else if (action == MotionEvent.ACTION_MOVE) {
				pulling |= drag > 0f;
				if (pulling && target != null) {
					target.onPull(view, drag, false);
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture ends the pull without a refresh.
				if (pulling && target != null) {
					target.onPull(view, action == MotionEvent.ACTION_UP ? drag : 0f, true);
				}
				startY = Float.NaN;
				pulling = false;
			}
			return false;
		}
	}
}
