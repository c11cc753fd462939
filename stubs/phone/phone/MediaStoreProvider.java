// Stand-in for the phone's media store, as a phone gives it to an app that targets SDK 28 (legacy
// storage), which accepts the _data column. It is the phone's part, not the app's: it is on the
// test class path only, and the tests register it for the authority "media". It keeps each
// volume's audio rows in SQLite.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        for (String volume : new String[]{MediaStore.VOLUME_INTERNAL, MediaStore.VOLUME_EXTERNAL}) {
            database.execSQL("CREATE TABLE " + volume + " (" + MediaStore.MediaColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MediaStore.MediaColumns.DATA + " TEXT, "
                    + MediaStore.MediaColumns.TITLE + " TEXT, " + MediaStore.MediaColumns.SIZE + " INTEGER, "
                    + MediaStore.MediaColumns.MIME_TYPE + " TEXT, " + MediaStore.Audio.Media.IS_RINGTONE
                    + " INTEGER, " + MediaStore.Audio.Media.IS_ALARM + " INTEGER, "
                    + MediaStore.Audio.Media.IS_MUSIC + " INTEGER, " + MediaStore.Audio.Media.IS_NOTIFICATION
                    + " INTEGER)");
        }
        return true;
    }

    /** The volume is the uri's first segment, as in content://media/internal/audio/media/5. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = database.query(table(uri), new String[]{MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns._ID + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
