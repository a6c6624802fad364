// Run-time stand-in for libvlc's org.videolan.libvlc.Media: a URI with its ":option"s, no native code.
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;
    final List<String> options = new ArrayList<>();

    /**
     * Ignores libVLC, which libvlc's Media uses natively.
     */
    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Override
    public synchronized Uri getUri() { return uri; }

    @Override
    public void addOption(String option) { options.add(option); }

    // The player keeps its own reference, so releasing the caller's one changes nothing here.
    @Override
    public final void release() { }
}
