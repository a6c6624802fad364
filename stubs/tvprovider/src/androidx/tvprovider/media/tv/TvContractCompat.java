// Stand-in for androidx.tvprovider's TvContractCompat (not served): the members the app calls, on the
// framework's android.media.tv.TvContract (API 26+).
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    private TvContractCompat() { }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    // Asks the TV system to show the channel on the home screen.
    public static void requestChannelBrowsable(Context context, long channelId) {
        // Calls the API 26 method without the version check that androidx makes.
        TvContract.requestChannelBrowsable(context, channelId);
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        private PreviewPrograms() { }
    }
}
