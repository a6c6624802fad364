// Run-time stand-in for libvlc's org.videolan.libvlc.interfaces.ILibVLC (no native code).
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC {
    Context getAppContext();
}
