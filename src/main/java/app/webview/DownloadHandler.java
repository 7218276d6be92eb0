/*
 * Turns a WebView download request into a DownloadManager job that saves to the public Downloads
 * folder and shows a notification when it completes. The file name comes from a
 * Content-Disposition attachment header, cut to its last path segment, and otherwise stays
 * "unknown_file".
 */
package app.webview;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadHandler implements DownloadListener {

    private final DownloadManager downloadManager;

    public DownloadHandler(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String filename = "unknown_file";
        // Only headers starting with "attachment;" yield a name, without the quotes around it;
        // anything else keeps "unknown_file".
        Pattern cdPattern = Pattern.compile("^attachment;.*filename=\"?(.*?)\"?;?");
        // A null header is matched as an empty string, which fails the pattern, so the default
        // name stays.
        Matcher cdMatcher = cdPattern.matcher(contentDisposition == null ? "" : contentDisposition);
        if (cdMatcher.matches()) {
            // For `attachment; filename="dir/a.pdf"` the group is "dir/a.pdf" and baseName turns
            // it into "a.pdf".
            filename = baseName(cdMatcher.group(1));
        }

        DownloadManager.Request downloadReq;
        try {
            downloadReq = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            // DownloadManager takes only http(s) addresses; a blob: or data: download is not queued.
            return;
        }
        downloadReq.setMimeType(mimetype);
        downloadReq.allowScanningByMediaScanner();
        downloadReq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        downloadManager.enqueue(downloadReq);
    }

    private static String baseName(String name) {
        // With no slash or backslash both lookups give -1, so the substring starts at 0 and the
        // whole name is kept.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A trailing separator leaves an empty base, and "." or ".." does not name a file, so
        // these fall back to the default name.
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return "unknown_file";
        }
        return base;
    }

}
