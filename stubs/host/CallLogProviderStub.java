/*
 * Stands in for the device's call-log provider (CallLog, authority call_log), which Robolectric lacks. The app's
 * manifest does not register it: the start command and the tests do, with
 * Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY).
 *
 * It keeps CallLog.Calls rows in a per-instance in-memory SQLite database: query, insert, update and delete on
 * Calls.CONTENT_URI and Calls.CONTENT_URI/<id>, newest call first by default; every change notifies observers.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

/**
 * Imitates the device call-log provider with an in-memory SQLite calls table; where() and args()
 * turn calls/<id> into an "_id = ?" filter with the id as first argument, and any write that
 * changes rows notifies Calls.CONTENT_URI observers.
 */
public class CallLogProviderStub extends ContentProvider {
    private static final int CALLS = 1, CALL = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name gives an in-memory database that is lost with this provider
        // instance, unlike the device's lasting call log.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER,"
                        + " new INTEGER, is_read INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    /** The selection of a URI: the caller's, narrowed to one row for calls/<id> (its id is the first argument). */
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case CALLS:
                return selection;
            case CALL:
                return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CALL) {
            return selectionArgs;
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("calls", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder == null ? Calls.DEFAULT_SORT_ORDER : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
        notifyChange();
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("calls", values, where(uri, selection),
                args(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("calls", where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform call-log provider reports MIME types for the call
        // list and a single call.
        return null;
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
