/*
 * Writes a file into the shared Downloads and describes it as a SavedFile. saveToMediaStore
 * inserts a pending MediaStore row, streams the content through the caller's ContentWriter, then
 * clears the pending flag. saveLegacy writes straight into the public Downloads folder and
 * registers the file with DownloadManager, whose id it returns. On an IOException both remove what
 * they created and rethrow.
 */
package media;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import export.SavedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import streams.ContentWriter;

/** Saves a file into the shared Downloads: through MediaStore from API 29, the public folder before. */
public final class MediaSaver {
	private MediaSaver() {
	}

	/** The entry stays pending until its content is written; null when MediaStore refuses it. */
	public static SavedFile saveToMediaStore(final Context context, final String mimeType, final String name,
			final ContentWriter writer) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
		// A pending entry stays hidden from other apps while its content is being written.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return null;
		}
		long written;
		try (OutputStream out = resolver.openOutputStream(uri)) {
			if (out == null) {
				throw new IOException("MediaStore gave no stream for " + uri);
			}
			written = writer.write(out);
		} catch (IOException | RuntimeException e) {
			// Deleting the row drops the half-written pending entry, so no empty or truncated file
			// is left in Downloads.
			resolver.delete(uri, null, null);
			throw e;
		}
		values.clear();
		// Reached only when the writer returned without throwing; clearing IS_PENDING publishes
		// the finished file.
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, values, null, null);
		// The size is the writer's own byte count, and this path has no DownloadManager id, so
		// downloadId is null.
		return new SavedFile(name, mimeType, written, null, uri.toString());
	}

	/** Writes into the public Downloads folder and registers the file with DownloadManager. */
	public static SavedFile saveLegacy(final Context context, final String mimeType, final String name,
			final ContentWriter writer) throws IOException {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// If the folder still cannot be made, opening the stream throws, and that is handled
		// below.
		folder.mkdirs();
		// A file of the same name is overwritten, because FileOutputStream truncates it.
		File file = new File(folder, name);
		long written;
		try (OutputStream out = new FileOutputStream(file)) {
			written = writer.write(out);
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		// Title and description are both the name, the first true lets the media scanner index the
		// file, and the last true shows a completion notification; the returned id becomes
		// downloadId.
		long id = context.getSystemService(DownloadManager.class)
				.addCompletedDownload(name, name, true, mimeType, file.getAbsolutePath(), written, true);
		return new SavedFile(name, mimeType, written, id, Uri.fromFile(file).toString());
	}
}
