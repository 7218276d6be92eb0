package de.minelio.metagerapp.bookmarks;

import com.facebook.react.module.annotations.ReactModule;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import de.minelio.metagerapp.specs.NativeBookmarkFileSpec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import storage.BookmarkActivityResults;
import storage.BookmarkFileCompanion;

/**
 * The storage-access-framework pickers for bookmark import and export.
 *
 * A picker hands back a content uri instead of a path, which is read or
 * written as a stream through the content resolver.
 *
 * Every request folds into one promise of the JS module: an unreadable or
 * unwritable file rejects it, and so does a picker that is already open or a
 * module that is torn down with one still on screen. Cancelling resolves with
 * null / false.
 *
 * The result arrives through {@link BookmarkActivityResults}.
 */
@ReactModule(name = BookmarkFileModule.NAME)
public final class BookmarkFileModule extends NativeBookmarkFileSpec {

    public static final String NAME = "NativeBookmarkFile";

    public static final BookmarkFileCompanion Companion = new BookmarkFileCompanion();

    /** One request code per direction. */
    private static final int EXPORT_REQUEST_CODE = 4344645;
    private static final int IMPORT_REQUEST_CODE = 4344649;

    /** What importable files come as. */
    private static final String[] IMPORT_MIME_TYPES = {"text/html", "application/json", "text/plain"};

    private final BookmarkActivityResults activityResults = new BookmarkActivityResults(this);

    // A second request arriving while one is pending is rejected outright
    // rather than queued.
    private Promise pendingExport;
    private String pendingExportContent;
    private Promise pendingImport;

    public BookmarkFileModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(activityResults);
    }

	@Override
	public String getName() {
        return NAME;
	}

    @Override
    public void exportFile(String suggestedName,
                           String content,
                           Promise promise) {
        if (pendingExport != null) {
            promise.reject("REQUEST_PENDING", "An export picker is already open");
            return;
        }

        var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/html")
                .putExtra(Intent.EXTRA_TITLE, suggestedName);

        // Set before launching so the result can find it. It is undone below if no picker starts.
        pendingExport = promise;
        pendingExportContent = content;
        try {
            getReactApplicationContext().startActivityForResult(intent, EXPORT_REQUEST_CODE, null);
        } catch (ActivityNotFoundException e) {
            // Cleared so the next request is not refused as pending.
            pendingExport = null;
            pendingExportContent = null;
            promise.reject("NO_ACTIVITY", "No activity on screen to host the file picker");
        }
    }

    @Override
    public void importFile(Promise promise) {
        if (pendingImport != null) {
            promise.reject("REQUEST_PENDING", "An import picker is already open");
            return;
        }

        var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, IMPORT_MIME_TYPES);

        pendingImport = promise;
        try {
            getReactApplicationContext().startActivityForResult(intent, IMPORT_REQUEST_CODE, null);
        } catch (ActivityNotFoundException e) {
            pendingImport = null;
            promise.reject("NO_ACTIVITY", "No activity on screen to host the file picker");
        }
    }

    /**
     * Settles the export picker. Called by {@link BookmarkActivityResults},
     * hence public.
     */
    public void finishExport(int resultCode, Intent data) {
        Promise promise = pendingExport;
        // A result with no pending request is ignored. This covers a result after invalidate.
        if (promise == null) return;
        String content = pendingExportContent;

        // Cleared before writing, so the next export is not refused even if this write fails. The
        // promise still settles below.
        pendingExport = null;
        pendingExportContent = null;

        Uri uri = (data != null) ? data.getData() : null;
        // Cancel, no uri or no content resolves false, not a rejection.
        if (resultCode != Activity.RESULT_OK || uri == null || content == null) {
            promise.resolve(false);
            return;
        }

        try {
            try (OutputStream stream = getReactApplicationContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (stream != null) {
                    // Encoded with the same charset that finishImport decodes with.
                    stream.write(content.getBytes(kotlin.text.Charsets.UTF_8));
                }
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("WRITE_FAILED", "Could not write the export file", e);
        }
    }

    /** Settles the import picker; see {@link #finishExport(int, Intent)}. */
    public void finishImport(int resultCode, Intent data) {
        Promise promise = pendingImport;
        if (promise == null) return;

        pendingImport = null;

        // A result other than OK resolves null, the same as no file chosen.
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) {
            promise.resolve(null);
            return;
        }

        try {
            byte[] content = null;
            try (InputStream stream = getReactApplicationContext().getContentResolver().openInputStream(uri)) {
                if (stream != null) {
                    var bytes = new ByteArrayOutputStream();
                    kotlin.io.ByteStreamsKt.copyTo(stream, bytes, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
                    content = bytes.toByteArray();
                }
            }
            // A null stream from the resolver also resolves null.
            promise.resolve(content != null ? new String(content, kotlin.text.Charsets.UTF_8) : null);
        } catch (Exception e) {
            promise.reject("READ_FAILED", "Could not read the imported file", e);
        }
    }

    @Override
    public void invalidate() {
        // Removed first, so no picker result arrives while the pending promises are being
        // rejected.
        getReactApplicationContext().removeActivityEventListener(activityResults);

        // A promise left behind would never settle.
        Promise abandonedExport = pendingExport;
        if (abandonedExport != null) {
            abandonedExport.reject("REQUEST_ABANDONED", "The app was torn down while the picker was open");
        }
        pendingExport = null;
        pendingExportContent = null;

        Promise abandonedImport = pendingImport;
        if (abandonedImport != null) {
            abandonedImport.reject("REQUEST_ABANDONED", "The app was torn down while the picker was open");
        }
        pendingImport = null;

        super.invalidate();
    }
}
