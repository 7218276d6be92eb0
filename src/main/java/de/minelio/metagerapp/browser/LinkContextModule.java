/*
 * Bridges WebView link long-presses to React Native and saves the pressed image when JS asks for
 * it. The constructor installs report as the PressRegistry reporter. report gives each press a
 * sequential id, emits it as a device event and keeps it as lastPress when it was over an image.
 * downloadPressedImage checks on the UI thread that the requested id still matches lastPress and
 * its WebView, then branches on the URL scheme: blob URLs are read by a script run in the page,
 * data URLs are decoded on the io thread, and http(s) URLs go to the WebView's registered download
 * listener. Blob and data bytes both end in save, which sniffs the image type and writes through
 * MediaSaver, and invalidate unregisters the reporter and stops the executor.
 */
package de.minelio.metagerapp.browser;

import com.facebook.react.module.annotations.ReactModule;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import settling.PromiseSettler;

import kotlin.text.CharsKt;

import kotlin.collections.CollectionsKt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import de.minelio.metagerapp.specs.NativeLinkContextSpec;

import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import linkpress.BlobUtils;
import export.JavascriptResultCallback;
import linkpress.LastPress;
import export.SavedFile;

import media.MediaSaver;

import org.json.JSONObject;

import kotlin.Pair;

import androidx.webkit.WebViewCompat;

import registry.PressRegistry;

import streams.ContentWriter;

import timers.TimeoutRunnable;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.collections.MapsKt;

// Reports link long-presses from the WebView to JS and saves the pressed image on request.
@ReactModule(name = LinkContextModule.NAME)
public final class LinkContextModule extends NativeLinkContextSpec {

    /**
     * Used both by the ReactModule annotation and by getName, so the two always agree.
     */
    public static final String NAME = "NativeLinkContext";
    // Device event emitted to JS for each link long-press.
    public static final String EVENT_LINK_LONG_PRESS = "MineLioLinkLongPress";

    // Single background thread for decoding and saving.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // The most recent long-press over an image; replaced by each new press.
    private LastPress lastPress;

    // The id given to the next long-press.
    private int nextPressId = 1;

    /**
     * Registering in the constructor means the most recently built module receives all presses,
     * because the reporter is a single static slot that invalidate clears again.
     */
    public LinkContextModule(ReactApplicationContext reactContext) {
        super(reactContext);
        PressRegistry.pressReporter = (webView, url, text, imageUrl) -> report(webView, url, text, imageUrl);
    }

    /**
     * Returns the same constant the annotation uses, so JS finds the module under one name.
     */
    @Override
    public String getName() {
        return NAME;
    }

    // Remembers the press (only when it was over an image) and emits it to JS with a fresh id.
    private void report(WebView webView, String url, String text, String imageUrl) {
        // Ids start at 1: the first press gets 1 and leaves nextPressId at 2, the second gets 2,
        // and so on.
        int id = nextPressId;
        nextPressId = id + 1;
        // An empty imageUrl clears lastPress, so a later download request for an earlier press
        // fails the id check; the WeakReference keeps a stored press from holding the WebView
        // alive.
        lastPress = imageUrl.length() == 0 ? null : new LastPress(id, new WeakReference<>(webView), imageUrl);

        ReactContext reactContext = getReactApplicationContext();
        WritableMap payload = Arguments.createMap();
        // url and text pass through unchanged; for imageUrl, data:image/png;base64,AAAA becomes
        // data:image/png;base64, because substringBefore stops at the first comma and take keeps
        // at most 64 characters.
        payload.putString("url", url);
        payload.putString("text", text);
        // A data: image URL is sent only as its header, at most 64 characters.
        payload.putString("imageUrl",
                !StringsKt.regionMatches(imageUrl, 0, "data:", 0, 5, true)
                        ? imageUrl
                        : StringsKt.take(StringsKt.substringBefore(imageUrl, ',', imageUrl), 64));
        // JS passes this id back to downloadPressedImage, which compares it with lastPress.
        payload.putInt("pressId", id);
        reactContext.emitDeviceEvent(EVENT_LINK_LONG_PRESS, payload);
    }

    // Saves the image of the given press. Never rejects: every path resolves with an outcome map.
    @Override
    public void downloadPressedImage(double pressId, Promise promise) {
        // lastPress is read and the WebView is used on the UI thread, where WebView calls have to
        // run.
        UiThreadUtil.runOnUiThread(() -> {
            LastPress press = lastPress;
            WebView view = press == null ? null : press.view.get();
            // The id arrives from JS as a double and the cast truncates it, so 3.0 matches press
            // 3; a missing press, another id or a collected WebView all resolve failed.
            if (press == null || press.pressId != (int) pressId || view == null) {
                promise.resolve(failed());
                return;
            }

            String url = press.url;
            // Group id of the save: the WebView profile name where profiles are supported.
            String profile = "Default";
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                try {
                    // Any exception here, or a null name rejected by requireNonNull, leaves the
                    // group id as Default.
                    String profileName = WebViewCompat.getProfile(view).getName();
                    profile = Objects.requireNonNull(profileName);
                } catch (Exception ignored) { }
            }
            // This is a final copy, because profile is reassigned and so cannot be captured by the
            // lambdas below.
            String groupId = profile;
            String scheme = StringsKt.substringBefore(url, ':', url).toLowerCase(Locale.ROOT);
            switch (scheme) {
                case "blob":
                    // The blob is read inside the page, which returns it as base64.
                    String program = StringsKt.replace(BLOB_SCRIPT, "%s", JSONObject.quote(url), false);
                    // Runs the parse and save on io rather than the UI thread; an unusable result
                    // becomes a pair of nulls, which save turns into failed.
                    ValueCallback<String> onResult =
                            json -> io.execute(() -> {
                                Pair parsed = parseBlobResult(json);
                                if (parsed == null) {
                                    parsed = new Pair(null, null);
                                }
                                promise.resolve(save((byte[]) parsed.getFirst(), (String) parsed.getSecond(), groupId));
                            });
                    // One flag is handed to the watchdog, the script callback and the catch path
                    // below.
                    AtomicBoolean settled = new AtomicBoolean(false);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Settles the result if the script does not answer in time.
                    Runnable watchdog =
                            new TimeoutRunnable(
                                    settled,
                                    2,
                                    onResult);

                    // The watchdog fires after 10000 milliseconds, that is 10 seconds.
                    mainHandler.postDelayed(watchdog, 10000L);
                    // The page URL is taken before the script starts and is passed to the result
                    // callback.
                    String pageUrl = view.getUrl();
                    try {
                        // The script fetches the blob with a synchronous XHR using the
                        // x-user-defined charset, so each character's low 8 bits (the & 255) are
                        // one byte; it encodes in chunks of 24576 bytes, a multiple of 3, so no
                        // chunk gets padding and the joined pieces form one valid base64 string.
                        // BLOB_DATA_CAP is 4 × ceil(16777216 / 3) = 22369624, the base64 length of
                        // the largest accepted payload, and BLOB_RESULT_CAP is 256 characters
                        // above it for the rest of the JSON result.
                        view.evaluateJavascript(
                                program,
                                new JavascriptResultCallback(
                                        mainHandler,
                                        watchdog,
                                        view,
                                        pageUrl,
                                        BLOB_RESULT_CAP,
                                        settled,
                                        onResult));
                    } catch (Throwable t) {
                        // It threw, so the callback will never fire: free the watchdog now.
                        mainHandler.removeCallbacks(watchdog);
                        // Settling with a null result makes onResult resolve failed.
                        PromiseSettler.settle(settled, onResult, null);
                    }
                    break;
                // Data URLs carry their bytes inline, so they are decoded in Java with no page
                // script.
                case "data":
                    // Off the UI thread: a data: URL can be large.
                    io.execute(() -> saveDataUrl(url, promise, groupId));
                    break;
                case "http":
                case "https":
                    // Handed to the WebView's download listener.
                    WeakHashMap listeners = PressRegistry.downloadListeners;
                    DownloadListener listener;
                    synchronized (listeners) {
                        // The map is read under its own lock; a WebView with no registered
                        // listener makes the request fail.
                        listener = (DownloadListener) listeners.get(view);
                    }
                    WritableMap result;
                    if (listener == null) {
                        result = failed();
                    } else {
                        // Mime type and content disposition are left null and the length is -1 for
                        // unknown; the user agent comes from this WebView's settings.
                        listener.onDownloadStart(
                                url, view.getSettings().getUserAgentString(), null, null, -1L);
                        // queued only means the listener was called; the promise does not wait for
                        // the download to finish.
                        result = outcomeOnly("queued");
                    }
                    promise.resolve(result);
                    break;
                default:
                    // Any other scheme, such as file or an unknown one, resolves failed.
                    promise.resolve(failed());
            }
        });
    }

    // Decodes a data: URL (base64 or percent-encoded) and saves its bytes.
    private void saveDataUrl(String url, Promise promise, String groupId) {
        Pair decoded = null;
        // The prefix check ignores case, so DATA: also passes.
        if (StringsKt.regionMatches(url, 0, "data:", 0, 5, true)) {
            // The first comma separates header from payload: data:image/png;base64,AAAA gives
            // header image/png;base64 and payload AAAA.
            int comma = StringsKt.indexOf(url, ',', 0, false);
            if (comma >= 0) {
                String header = url.substring(5, comma);
                Iterable<String> parts = StringsKt.split(header, new char[] {';'}, false, 0);
                ArrayList<String> params = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
                for (String part : parts) {
                    params.add(StringsKt.trim(part).toString());
                }
                boolean base64 = false;
                // The first header part is the mime type, so it is dropped before looking for the
                // base64 flag, which is matched ignoring case.
                List<String> flags = CollectionsKt.drop(params, 1);
                for (String flag : flags) {
                    if (StringsKt.equals(flag, "base64", true)) {
                        base64 = true;
                        break;
                    }
                }
                // split always yields at least one element, so first cannot fail; data:,hi gives
                // an empty first part and a null mime type.
                String mimeType = CollectionsKt.first(params).toLowerCase(Locale.ROOT);
                if (mimeType.length() == 0) {
                    mimeType = null;
                }
                String data = url.substring(comma + 1);
                byte[] bytes;
                if (base64) {
                    // The base64 text is percent-decoded first and whitespace is then removed, so
                    // a payload such as AA%3D%3D or one broken across lines still decodes.
                    byte[] raw = BlobUtils.percentDecode(data);
                    if (raw != null) {
                        String encoded = new String(raw, Charsets.UTF_8);
                        StringBuilder compact = new StringBuilder();
                        for (int i = 0; i < encoded.length(); i++) {
                            char c = encoded.charAt(i);
                            if (!CharsKt.isWhitespace(c)) {
                                compact.append(c);
                            }
                        }
                        bytes = decodeBase64(compact.toString());
                    } else {
                        bytes = null;
                    }
                } else {
                    // Without the base64 flag the payload is the percent-decoded bytes themselves.
                    bytes = BlobUtils.percentDecode(data);
                }
                // Payloads over 16777216 bytes are dropped here and end as failed.
                if (bytes != null && bytes.length <= 16777216) {
                    decoded = new Pair(mimeType, bytes);
                }
            }
        }
        // The pair here holds (mime type, bytes), the reverse of parseBlobResult's order, which is
        // why the getters are swapped.
        promise.resolve(save(
                decoded != null ? (byte[]) decoded.getSecond() : null,
                decoded != null ? (String) decoded.getFirst() : null,
                groupId));
    }

    // Upper bound on the base64 text the page script returns.
    private static final int BLOB_DATA_CAP = 22369624;

    // Upper bound on the whole JSON result of the page script.
    private static final int BLOB_RESULT_CAP = 22369880;

    // Reads the blob URL synchronously in the page and returns {m: mime type, d: base64} or null.
    private static final String BLOB_SCRIPT =
            "(function (u) {\n"
                    + "  try {\n"
                    + "    var x = new XMLHttpRequest();\n"
                    + "    x.open('GET', u, false);\n"
                    + "    x.overrideMimeType('text/plain; charset=x-user-defined');\n"
                    + "    x.send();\n"
                    + "    var s = x.responseText;\n"
                    + "    if (typeof s !== 'string' || s.length === 0 || s.length > 16777216) {\n"
                    + "      return null;\n"
                    + "    }\n"
                    + "    var parts = [];\n"
                    + "    for (var i = 0; i < s.length; i += 24576) {\n"
                    + "      var chunk = s.slice(i, i + 24576);\n"
                    + "      var codes = new Array(chunk.length);\n"
                    + "      for (var j = 0; j < chunk.length; j++) {\n"
                    + "        codes[j] = chunk.charCodeAt(j) & 255;\n"
                    + "      }\n"
                    + "      parts.push(btoa(String.fromCharCode.apply(null, codes)));\n"
                    + "    }\n"
                    + "    var d = parts.join('');\n"
                    + "    var m = x.getResponseHeader('Content-Type');\n"
                    + "    if (typeof d !== 'string' || d.length > "
                    + BLOB_DATA_CAP
                    + ") {\n"
                    + "      return null;\n"
                    + "    }\n"
                    + "    return { m: typeof m === 'string' && m.length <= 100 ? m : '', d: d };\n"
                    + "  } catch (e) {\n"
                    + "    return null;\n"
                    + "  }\n"
                    + "})(%s)";

    /**
     * Every failure path returns this same shape.
     */
    private WritableMap failed() {
        return outcomeOnly("failed");
    }

    // An outcome with every other field of the result set to null.
    private WritableMap outcomeOnly(String outcome) {
        // Each other field is set to an explicit null, so JS receives the same keys as in a saved
        // result.
        WritableMap result = Arguments.createMap();
        result.putString("outcome", outcome);
        for (String key :
                CollectionsKt.listOf(
                        "fileName",
                        "mimeType",
                        "totalBytes",
                        "groupId",
                        "downloadId",
                        "contentUri")) {
            result.putNull(key);
        }
        return result;
    }

    // Parses the JSON result of the page script into (bytes, mime type); null if unusable.
    private Pair parseBlobResult(String raw) {
        // evaluateJavascript passes the script's result as JSON text, so a null return arrives as
        // the string null; a real null comes from the catch and timeout paths.
        if (raw == null || raw.equals("null")) return null;
        try {
            // The script returns an object, which arrives as a JSON object string such as
            // {"m":"image/png","d":"AAAA"}.
            JSONObject wrapped = new JSONObject(raw);
            Object d = wrapped.opt("d");
            if (!(d instanceof String)) d = null;
            String base64 = (String) d;
            if (base64 == null) return null;
            Object m = wrapped.opt("m");
            // A missing or non-string m leaves the hint null, and save then relies on the byte
            // signature alone.
            if (!(m instanceof String)) m = null;
            String mimeType = (String) m;
            byte[] bytes = decodeBase64(base64);
            if (bytes == null) return null;
            return new Pair(bytes, mimeType);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] decodeBase64(String base64) {
        try {
            // Malformed base64 throws IllegalArgumentException, which becomes null so callers fail
            // instead of crashing.
            return Base64.decode(base64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Checks the bytes, takes the image type from their signature (else from the hint if it is a
    // known image type) and writes the file.
    private Object save(byte[] bytes, String hint, String groupId) {
        // The same 16777216-byte cap applies to both sources.
        if (bytes == null || bytes.length == 0 || bytes.length > 16777216) return failed();

        String mimeType;
        // Signatures are checked in order and the first match wins; the bytes take precedence over
        // the hint, so PNG bytes declared as image/jpeg are saved as image/png.
        if (BlobUtils.hasBytesAt(bytes, 0, 137, 80, 78, 71, 13, 10, 26, 10)) {
            mimeType = "image/png";
        } else if (BlobUtils.hasBytesAt(bytes, 0, 255, 216, 255)) {
            mimeType = "image/jpeg";
        } else if (BlobUtils.hasAsciiAt(bytes, 0, "GIF87a") || BlobUtils.hasAsciiAt(bytes, 0, "GIF89a")) {
            mimeType = "image/gif";
        } else if (BlobUtils.hasAsciiAt(bytes, 0, "RIFF") && BlobUtils.hasAsciiAt(bytes, 8, "WEBP")) {
            mimeType = "image/webp";
        } else if (BlobUtils.hasAsciiAt(bytes, 4, "ftypavif") || BlobUtils.hasAsciiAt(bytes, 4, "ftypavis")) {
            mimeType = "image/avif";
        } else if (BlobUtils.hasAsciiAt(bytes, 0, "BM") && bytes.length > 14) {
            mimeType = "image/bmp";
        } else {
            mimeType = null;
        }
        if (mimeType == null) {
            // The hint loses its parameters and case: Image/JPEG; q=1 becomes image/jpeg.
            String declared = hint == null
                    ? null
                    : StringsKt.trim(StringsKt.substringBefore(hint, ';', hint)).toString().toLowerCase(Locale.ROOT);
            mimeType = declared;
            // A declared type is kept only if extensionsByMimeType has an extension for it.
            if (declared != null && !BlobUtils.extensionsByMimeType.containsKey(declared)) mimeType = null;
        }
        if (mimeType == null) return failed();

        ReactApplicationContext androidContext = getReactApplicationContext();
        // The name is the local time to the second, formatted with Locale.ROOT so the digits do
        // not depend on the device language, plus the extension for the chosen type.
        String name = "image-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + "."
                + MapsKt.getValue(BlobUtils.extensionsByMimeType, mimeType);

        ContentWriter writer =
                new ContentWriter(4, bytes);

        SavedFile saved = null;
        try {
            // Android Q and later save through MediaStore; older versions use the legacy path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saved = MediaSaver.saveToMediaStore(androidContext, mimeType, name, writer);
            } else {
                saved = MediaSaver.saveLegacy(androidContext, mimeType, name, writer);
            }
        } catch (Exception e) {
            // A failed write is reported as "failed" below.
        }
        // A thrown exception and a null return both end as failed.
        if (saved == null) return failed();

        WritableMap result = Arguments.createMap();
        result.putString("outcome", "saved");
        result.putString("fileName", saved.fileName);
        result.putString("mimeType", saved.mimeType);
        // The size is put as a double, the numeric type WritableMap carries.
        result.putDouble("totalBytes", saved.totalBytes);
        result.putString("groupId", groupId);
        Number downloadId = saved.downloadId;
        if (downloadId != null) {
            // The id is reduced to a long and then stored as a double.
            result.putDouble("downloadId", downloadId.longValue());
        } else {
            result.putNull("downloadId");
        }
        result.putString("contentUri", saved.contentUri);
        return result;
    }

    @Override
    public void invalidate() {
        // Clearing the reporter stops new presses from reaching this module; shutdown lets queued
        // saves finish but rejects new tasks.
        PressRegistry.pressReporter = null;
        io.shutdown();
        super.invalidate();
    }

    @Override
    public void start() {}

}
