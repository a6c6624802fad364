// Run-time stand-in for libvlc's org.videolan.libvlc.interfaces.IMedia (no native code).
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    Uri getUri();

    void addOption(String option);

    void release();
}
