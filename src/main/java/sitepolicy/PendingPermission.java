package sitepolicy;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

import webview.AnswerCallback;

/** A permission request waiting for the user's answer. */
public final class PendingPermission {
	public final WeakReference<WebView> view;

	public final AnswerCallback answer;

	public PendingPermission(final WeakReference<WebView> view, final AnswerCallback answer) {
		this.view = view;
		this.answer = answer;
	}
}
