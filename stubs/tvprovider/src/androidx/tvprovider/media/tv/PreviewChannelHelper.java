// Stand-in for androidx.tvprovider's PreviewChannelHelper (not served): publishes and updates preview
// channels and programs through the ContentResolver on the TV provider (android.media.tv).
package androidx.tvprovider.media.tv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreviewChannelHelper {
    private final ContentResolver resolver;

    public PreviewChannelHelper(Context context) {
        resolver = context.getContentResolver();
    }

    public List<PreviewChannel> getAllChannels() {
        List<PreviewChannel> channels = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContract.Channels.CONTENT_URI, PreviewChannel.PROJECTION,
                TvContract.Channels.COLUMN_TYPE + "=?", new String[] {TvContract.Channels.TYPE_PREVIEW}, null)) {
            while (cursor != null && cursor.moveToNext()) channels.add(PreviewChannel.fromCursor(cursor));
        }
        return channels;
    }

    // The channel is kept only when its logo is stored too.
    public long publishChannel(PreviewChannel channel) throws IOException {
        long channelId = ContentUris.parseId(insert(TvContract.Channels.CONTENT_URI, channel.toContentValues()));
        try {
            storeLogo(channelId, channel.logo);
        } catch (IOException | RuntimeException e) {
            resolver.delete(TvContract.buildChannelUri(channelId), null, null);
            throw new IOException("Failed to add logo, channel " + channelId + " was not created", e);
        }
        return channelId;
    }

    public void updatePreviewChannel(long channelId, PreviewChannel channel) throws IOException {
        // This stub writes the row on every call. The library first reads the stored channel and
        // updates it only when some value differs.
        resolver.update(TvContract.buildChannelUri(channelId), channel.toContentValues(), null, null);
        storeLogo(channelId, channel.logo);
    }

    public long publishPreviewProgram(PreviewProgram program) throws IOException {
        return ContentUris.parseId(insert(TvContract.PreviewPrograms.CONTENT_URI, program.toContentValues()));
    }

    public void updatePreviewProgram(long programId, PreviewProgram program) {
        // This stub also writes on every call, while the library first compares the update with
        // the stored program.
        resolver.update(TvContract.buildPreviewProgramUri(programId), program.toContentValues(), null, null);
    }

    private Uri insert(Uri uri, android.content.ContentValues values) throws IOException {
        Uri row = resolver.insert(uri, values);
        if (row == null) throw new IOException("Insertion into " + uri + " failed");
        return row;
    }

    private void storeLogo(long channelId, Bitmap logo) throws IOException {
        if (logo == null) return;
        try (OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (out == null || !logo.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Logo of channel " + channelId + " not stored");
            }
        }
    }
}
