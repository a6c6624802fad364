// Stand-in for the TV system's provider (authority android.media.tv), for runs and tests under Robolectric:
// the channel and preview_program tables in an in-memory SQLite database, and channel logos as files.
// Register it with Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

public class TvProvider extends ContentProvider {
    private static final int CHANNELS = 1, CHANNEL = 2, CHANNEL_LOGO = 3, PREVIEW_PROGRAMS = 4, PREVIEW_PROGRAM = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these five URI shapes match. The system provider also serves programs, recorded
        // programs, watch-next programs and other URIs, and those throw IllegalArgumentException
        // in this stub.
        MATCHER.addURI(TvContract.AUTHORITY, "channel", CHANNELS);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#/logo", CHANNEL_LOGO);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program", PREVIEW_PROGRAMS);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program/#", PREVIEW_PROGRAM);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The null name makes this database in-memory, so rows last only as long as this provider
        // instance. The system provider keeps its tables in a database file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, display_name TEXT,"
                        + " description TEXT, app_link_intent_uri TEXT, internal_provider_id TEXT,"
                        + " browsable INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER NOT NULL REFERENCES channel(_id) ON DELETE CASCADE, type INTEGER,"
                        + " title TEXT, short_description TEXT, poster_art_uri TEXT, intent_uri TEXT,"
                        + " internal_provider_flag1 INTEGER, internal_provider_flag2 INTEGER,"
                        + " start_time_utc_millis INTEGER, end_time_utc_millis INTEGER, live INTEGER,"
                        + " browsable INTEGER NOT NULL DEFAULT 1)");
            }

            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        return true;
    }

    // The table of a URI and the selection of the rows it names, with the values as parameters.
    private static final class Rows {
        final String table, where;
        final String[] args;

        Rows(String table, String where, String[] args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }

        Rows and(String column, String value) {
            return new Rows(table, DatabaseUtils.concatenateWhere(where, column + "=?"),
                    DatabaseUtils.appendSelectionArgs(args, new String[] {value}));
        }
    }

    /**
     * Here every caller can read and change all rows. The system provider limits a caller without
     * system rights to the rows its own package inserted.
     */
    private static Rows rows(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                return new Rows("channel", selection, selectionArgs);
            case CHANNEL:
                return new Rows("channel", selection, selectionArgs).and("_id", uri.getLastPathSegment());
            case PREVIEW_PROGRAMS:
                Rows rows = new Rows("preview_program", selection, selectionArgs);
                String channel = uri.getQueryParameter(TvContract.PARAM_CHANNEL);
                return channel == null ? rows : rows.and("channel_id", channel);
            case PREVIEW_PROGRAM:
                return new Rows("preview_program", selection, selectionArgs).and("_id", uri.getLastPathSegment());
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Rows rows = rows(uri, selection, selectionArgs);
        return helper.getReadableDatabase().query(rows.table, projection, rows.where, rows.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CHANNELS && match != PREVIEW_PROGRAMS) throw new IllegalArgumentException("Cannot insert into " + uri);
        long id = helper.getWritableDatabase().insertOrThrow(match == CHANNELS ? "channel" : "preview_program", null, values);
        Uri row = match == CHANNELS ? TvContract.buildChannelUri(id) : TvContract.buildPreviewProgramUri(id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Rows rows = rows(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(rows.table, values, rows.where, rows.args);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Rows rows = rows(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().delete(rows.table, rows.where, rows.args);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI. The system provider returns the content types for
        // channels and preview programs and throws on an unknown URI.
        return null;
    }

    // A channel's logo: channel/ID/logo, stored as a file.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CHANNEL_LOGO) throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getFilesDir(), "tv_provider_logo_" + uri.getPathSegments().get(1) + ".png");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
