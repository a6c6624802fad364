// Run-time stand-in for libvlc's org.videolan.libvlc.LibVLC: keeps the context and options, loads no native code.
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    final Context mAppContext;
    final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        mAppContext = context.getApplicationContext();
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
    }

    public LibVLC(Context context) {
        this(context, null);
    }

    @Override
    public Context getAppContext() { return mAppContext; }

    /**
     * Only sets a flag; libVLC's release counts references and frees native state at zero.
     */
    public final void release() { released = true; }

    public boolean isReleased() { return released; }
}
