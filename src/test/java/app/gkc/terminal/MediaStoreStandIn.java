/*
 * Registered under MediaStore.AUTHORITY so resolver calls for media go to this provider. insert
 * makes a temporary file keyed by display name and returns the table URI plus the entry's index.
 * openFile turns that index back into the file. The LinkedHashMap keeps insertion order, so the
 * index from size()-1 matches the file's position in values().
 */
package app.gkc.terminal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for Android's media provider: each inserted file is a temporary file, by its name. */
public class MediaStoreStandIn extends ContentProvider {

    public final Map<String, File> files = new LinkedHashMap<>();

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    public String content(String name) throws IOException {
        return new String(Files.readAllBytes(files.get(name).toPath()));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            // If the temporary file can't be created, insert returns null instead of a URI.
            files.put(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), File.createTempFile("media", ".txt"));
        } catch (IOException e) {
            return null;
        }
        // The first insert returns uri/0, the second uri/1.
        return Uri.withAppendedPath(uri, String.valueOf(files.size() - 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A non-numeric last segment throws NumberFormatException, and an index past the end
        // throws ArrayIndexOutOfBoundsException.
        File file = files.values().toArray(new File[0])[Integer.parseInt(uri.getLastPathSegment())];
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries return no cursor, and delete and update below report zero rows changed.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports text/plain, whatever the inserted name.
        return "text/plain";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
