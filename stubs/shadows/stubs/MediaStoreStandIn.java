/*
 * Keeps inserted rows in memory under ids counted from 1 and maps each row to a file under shared
 * storage by its RELATIVE_PATH and DISPLAY_NAME.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's MediaStore provider, which Robolectric lacks: an inserted item is a
 * file under its RELATIVE_PATH and DISPLAY_NAME in one folder (the shared storage), opened, marked
 * pending or not, and deleted by its content URI.
 */
public class MediaStoreStandIn extends ContentProvider {
    public final Map<Long, ContentValues> items = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public File storage() {
        return new File(getContext().getFilesDir().getParentFile(), "stub-shared-storage");
    }

    public File file(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) return null;
        return new File(new File(storage(), item.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = ids.incrementAndGet();
        items.put(id, new ContentValues(values));
        File file = file(ContentUris.withAppendedId(uri, id));
        file.getParentFile().mkdirs();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) return 0;
        item.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        File file = file(uri);
        if (file == null) return 0;
        file.delete();
        items.remove(ContentUris.parseId(uri));
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // A query always gives null here, where MediaStore returns a cursor of the matching rows,
        // so no item can be found by querying.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
