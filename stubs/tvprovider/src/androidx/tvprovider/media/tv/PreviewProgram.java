// Stand-in for androidx.tvprovider's PreviewProgram (not served): a row of the TV provider's
// preview_program table.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public final class PreviewProgram {
    public static final String[] PROJECTION = {
            PreviewPrograms._ID,
            PreviewPrograms.COLUMN_CHANNEL_ID,
            PreviewPrograms.COLUMN_TYPE,
            PreviewPrograms.COLUMN_TITLE,
            PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
            PreviewPrograms.COLUMN_POSTER_ART_URI,
            PreviewPrograms.COLUMN_INTENT_URI,
            PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1,
            PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG2,
            PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS,
            PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS,
            PreviewPrograms.COLUMN_LIVE,
    };

    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    public long getId() { return getLong(PreviewPrograms._ID, -1L); }

    public long getChannelId() { return getLong(PreviewPrograms.COLUMN_CHANNEL_ID, -1L); }

    public long getInternalProviderFlag1() { return getLong(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, 0L); }

    public long getInternalProviderFlag2() { return getLong(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG2, 0L); }

    private long getLong(String column, long absent) {
        Long value = values.getAsLong(column);
        return value == null ? absent : value;
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new PreviewProgram(values);
    }

    ContentValues toContentValues() {
        ContentValues result = new ContentValues(values);
        result.remove(PreviewPrograms._ID);
        return result;
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) {
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setInternalProviderFlag1(long flag) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, flag);
            return this;
        }

        public Builder setInternalProviderFlag2(long flag) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG2, flag);
            return this;
        }

        public Builder setIntent(Intent intent) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Builder setType(int type) {
            values.put(PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setStartTimeUtcMillis(long millis) {
            values.put(PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS, millis);
            return this;
        }

        public Builder setEndTimeUtcMillis(long millis) {
            values.put(PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS, millis);
            return this;
        }

        public Builder setLive(boolean live) {
            values.put(PreviewPrograms.COLUMN_LIVE, live ? 1 : 0);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
