// Stand-in for the device's MediaStore (the system's media provider, authority "media"), which
// Robolectric lacks: without it, opening a new entry's stream fails. It keeps each inserted entry's
// columns and its content in a file, takes updates and deletes, and lists the entries for the host.
package jsside;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaStoreProvider extends ContentProvider {
  private final Map<Uri, ContentValues> entries = new LinkedHashMap<>();
  private long lastId;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Uri insert(Uri collection, ContentValues values) {
    Uri entry = ContentUris.withAppendedId(collection, ++lastId);
    entries.put(entry, new ContentValues(values));
    return entry;
  }

  @Override
  public synchronized int update(Uri entry, ContentValues values, String selection, String[] args) {
    ContentValues stored = entries.get(entry);
    if (stored == null) {
      return 0;
    }
    stored.putAll(values);
    return 1;
  }

  @Override
  public synchronized int delete(Uri entry, String selection, String[] args) {
    content(entry).delete();
    return entries.remove(entry) == null ? 0 : 1;
  }

  @Override
  public synchronized ParcelFileDescriptor openFile(Uri entry, String mode) throws FileNotFoundException {
    if (!entries.containsKey(entry)) {
      throw new FileNotFoundException("no entry " + entry);
    }
    return ParcelFileDescriptor.open(content(entry), ParcelFileDescriptor.parseMode(mode));
  }

  private File content(Uri entry) {
    File folder = new File(getContext().getCacheDir(), "media-store");
    folder.mkdirs();
    return new File(folder, String.valueOf(ContentUris.parseId(entry)));
  }

  /** Each entry: its URI, name, MIME type, folder, whether it is pending, and its size. */
  synchronized List<Map<String, Object>> list() {
    List<Map<String, Object>> list = new ArrayList<>();
    for (Map.Entry<Uri, ContentValues> entry : entries.entrySet()) {
      Map<String, Object> shown = new LinkedHashMap<>();
      shown.put("uri", entry.getKey().toString());
      shown.put("name", entry.getValue().getAsString("_display_name"));
      shown.put("mimeType", entry.getValue().getAsString("mime_type"));
      shown.put("folder", entry.getValue().getAsString("relative_path"));
      shown.put("pending", Integer.valueOf(1).equals(entry.getValue().getAsInteger("is_pending")));
      shown.put("bytes", content(entry.getKey()).length());
      list.add(shown);
    }
    return list;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
