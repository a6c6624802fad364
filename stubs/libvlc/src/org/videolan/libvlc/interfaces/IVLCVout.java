// Run-time stand-in for libvlc's org.videolan.libvlc.interfaces.IVLCVout (no native code).
package org.videolan.libvlc.interfaces;

public interface IVLCVout {
    boolean areViewsAttached();
}
