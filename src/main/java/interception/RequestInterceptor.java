package interception;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/** Answers a tab WebView's request itself, or returns null to let it load. */
public interface RequestInterceptor {
	WebResourceResponse shouldIntercept(WebView view, WebResourceRequest request);
}
