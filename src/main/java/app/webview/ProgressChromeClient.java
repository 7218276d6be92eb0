/*
 * Shows WebView load progress in a progress bar, making the bar visible while a page is loading
 * and hiding it once progress reaches 100.
 */
package app.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ProgressChromeClient extends WebChromeClient {

    private final ProgressBar progressBar;

    public ProgressChromeClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // The check is against GONE only, so the bar reappears whenever a new load reports below
        // 100.
        if (progress < 100 && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
        // The bar is set to full before it is hidden.
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

}
