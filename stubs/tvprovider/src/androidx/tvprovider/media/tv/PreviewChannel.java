// Stand-in for androidx.tvprovider's PreviewChannel (not served): a row of the TV provider's channel table
// of type TYPE_PREVIEW, with the logo kept apart (the provider stores it as the channel's logo file).
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

public final class PreviewChannel {
    static final String[] PROJECTION = {
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_TYPE,
            TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_DESCRIPTION,
            TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
            TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
    };

    final ContentValues values;
    final Bitmap logo;

    private PreviewChannel(ContentValues values, Bitmap logo) {
        this.values = values;
        this.logo = logo;
    }

    public long getId() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? -1L : id;
    }

    public String getInternalProviderId() {
        return values.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID);
    }

    static PreviewChannel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        // A channel read back from the provider carries no logo in this stub. The library's
        // PreviewChannel can load the stored logo through getLogo(Context).
        return new PreviewChannel(values, null);
    }

    ContentValues toContentValues() {
        ContentValues result = new ContentValues(values);
        result.remove(TvContract.Channels._ID);
        return result;
    }

    public static final class Builder {
        private final ContentValues values;
        private Bitmap logo;

        public Builder() {
            values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        }

        public Builder(PreviewChannel other) {
            values = new ContentValues(other.values);
            logo = other.logo;
        }

        public Builder setInternalProviderId(String id) {
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Builder setAppLinkIntent(Intent intent) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Builder setDisplayName(CharSequence name) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name == null ? null : name.toString());
            return this;
        }

        public Builder setDescription(CharSequence description) {
            values.put(TvContract.Channels.COLUMN_DESCRIPTION, description == null ? null : description.toString());
            return this;
        }

        public PreviewChannel build() {
            return new PreviewChannel(new ContentValues(values), logo);
        }
    }
}
