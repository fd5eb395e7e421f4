/*
 * Serves each document as a file named by the URI's last segment and refuses revoked names; insert
 * stores nothing and gives null, and update changes nothing and gives 0.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the storage provider behind Android's document picker: documents are files of one
 * folder, content://stubs.documents/NAME. A document the run revokes is refused with a
 * SecurityException, as a provider refuses an app whose grant is gone.
 */
public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "stubs.documents";
    public static final Set<String> revoked = ConcurrentHashMap.newKeySet();

    public static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    public File file(Uri uri) {
        if (revoked.contains(uri.getLastPathSegment())) throw new SecurityException("No access to " + uri);
        File folder = new File(getContext().getFilesDir().getParentFile(), "stub-documents");
        folder.mkdirs();
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (mode.startsWith("r") && !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // The cursor always has only the display-name column, whatever projection is asked for,
        // and no SIZE column, which openable providers also report.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
        if (file(uri).isFile()) cursor.addRow(new Object[] { uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is typed application/json, even one with no file behind it, where a document
        // provider reports each document's own type.
        return "application/json";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
