// Run-time stand-in for libvlc's org.videolan.libvlc.MediaPlayer: no native code and no decoding. It opens
// the media's URL over HTTP (an HLS playlist, its variant and its first segment), keeps the play state and
// the clock, and sends the player events on the main looper.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;

        protected Event(int type) { super(type); }
        protected Event(int type, long arg1) { super(type, arg1); }
        protected Event(int type, float argf1) { super(type, argf1); }

        public long getTimeChanged() { return arg1; }
        public long getLengthChanged() { return arg1; }
        public float getBuffering() { return argf1; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<MediaPlayer.Event> { }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FILL }

    private static final long TICK_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    private boolean viewsAttached;
    private int state = IMedia.State.NothingSpecial;
    private int openId;              // counts opens; a finished open that is no longer the latest is dropped
    private boolean playAfterOpen;
    private long length;
    private long timeBase;           // the time at timeStart, or the time while not playing
    private long timeStart;
    private final IVLCVout vout = () -> viewsAttached;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != IMedia.State.Playing) return;
            long time = getTime();
            send(new Event(Event.TimeChanged, time));
            if (length > 0 && time >= length) {
                timeBase = length;
                state = IMedia.State.Ended;
                send(new Event(Event.EndReached));
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * The libVLC argument is ignored, whereas libVLC's MediaPlayer builds its native player from
     * it.
     */
    public MediaPlayer(ILibVLC libVLC) { }

    public synchronized void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return vout; }

    /**
     * Only records that views are attached; libVLC's attachViews also puts video surfaces into the
     * given layout, which this stub never touches.
     */
    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        viewsAttached = true;
    }

    public void detachViews() { viewsAttached = false; }

    /**
     * Only stores the value; libVLC's setVideoScale also resizes the video inside the attached
     * layout.
     */
    public void setVideoScale(ScaleType type) { videoScale = type; }

    public ScaleType getVideoScale() { return videoScale; }

    public void setMedia(IMedia media) {
        stopClock();
        openId++;
        this.media = (Media) media;
        state = IMedia.State.NothingSpecial;
        timeBase = 0L;
        length = 0L;
    }

    public synchronized IMedia getMedia() { return media; }

    public void play() {
        if (media == null) return;
        if (state == IMedia.State.Paused) {
            startClock();
        } else if (state != IMedia.State.Playing && state != IMedia.State.Opening) {
            open();
        }
    }

    public void pause() {
        if (state == IMedia.State.Opening) playAfterOpen = false;
        if (state != IMedia.State.Playing) return;
        stopClock();
        state = IMedia.State.Paused;
        send(new Event(Event.Paused));
    }

    public void stop() {
        if (state == IMedia.State.NothingSpecial || state == IMedia.State.Stopped) return;
        stopClock();
        openId++;
        state = IMedia.State.Stopped;
        timeBase = 0L;
        send(new Event(Event.Stopped));
    }

    public final void release() {
        stop();
        listener = null;
        media = null;
    }

    public boolean isPlaying() { return state == IMedia.State.Playing; }

    public int getPlayerState() { return state; }

    public long getLength() { return length; }

    /**
     * Computed from SystemClock.uptimeMillis since playing began, not from the decoded stream's
     * position as in libVLC.
     */
    public long getTime() {
        if (state != IMedia.State.Playing) return timeBase;
        long time = timeBase + SystemClock.uptimeMillis() - timeStart;
        return length > 0 ? Math.min(time, length) : time;
    }

    /**
     * Moves the clock at once and sends TimeChanged without seeking in any stream; libVLC seeks
     * through its native player.
     */
    public long setTime(long time) {
        boolean playing = state == IMedia.State.Playing;
        stopClock();
        timeBase = Math.max(0L, length > 0 ? Math.min(time, length) : time);
        if (playing) startClock();
        send(new Event(Event.TimeChanged, timeBase));
        return timeBase;
    }

    private void startClock() {
        timeStart = SystemClock.uptimeMillis();
        state = IMedia.State.Playing;
        send(new Event(Event.Playing));
        handler.postDelayed(tick, TICK_MS);
    }

    private void stopClock() {
        if (state == IMedia.State.Playing) timeBase = getTime();
        handler.removeCallbacks(tick);
    }

    private void open() {
        final int id = ++openId;
        final Media opened = media;
        final Uri uri = opened.getUri();
        state = IMedia.State.Opening;
        timeBase = 0L;
        playAfterOpen = !opened.options.contains(":start-paused");
        send(new Event(Event.Opening));
        send(new Event(Event.Buffering, 0f));
        Thread thread = new Thread(() -> {
            long fetchedLength;
            try {
                fetchedLength = fetch(uri.toString());
            } catch (IOException | RuntimeException e) {
                fetchedLength = -1L;
            }
            final long result = fetchedLength;
            handler.post(() -> opened(id, opened, result));
        }, "vlc-stand-in-open");
        thread.setDaemon(true);
        thread.start();
    }

    private void opened(int id, Media opened, long result) {
        if (id != openId) return;
        if (result < 0) {
            state = IMedia.State.Error;
            send(new Event(Event.EncounteredError));
            return;
        }
        length = result;
        state = IMedia.State.Paused;
        send(new Event(Event.LengthChanged, length));
        if (!opened.options.contains(":no-video")) send(new Event(Event.Vout, 1L));
        send(new Event(Event.Buffering, 100f));
        // The listener of Buffering may already have resumed, paused or replaced the media.
        handler.post(() -> {
            if (id == openId && playAfterOpen && state == IMedia.State.Paused) startClock();
        });
    }

    // Reads the URL (at most 1 MiB of a plain stream); for an HLS playlist also its first variant and first
    // segment. Returns the length in ms of a finished playlist (#EXT-X-ENDLIST), or 0 for a live one or another stream.
    private static long fetch(String url) throws IOException {
        URL base = new URL(url);
        String text = read(base, true);
        if (text == null || !text.startsWith("#EXTM3U")) return 0L;
        String first = null;
        boolean variant = false;
        boolean ended = false;
        double seconds = 0.0;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) variant = true;
            else if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            else if (line.startsWith("#EXT-X-ENDLIST")) ended = true;
            else if (!line.isEmpty() && !line.startsWith("#") && first == null) first = line;
        }
        if (first == null) throw new IOException("empty playlist " + url);
        String next = new URL(base, first).toString();
        if (variant) return fetch(next);
        read(new URL(next), false);
        return ended ? Math.round(seconds * 1000.0) : 0L;
    }

    private static String read(URL url, boolean asText) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            try (InputStream in = connection.getInputStream()) {
                if (asText) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[8192];
                    int n;
                    while ((n = reader.read(buffer)) > 0 && text.length() < 1 << 20) text.append(buffer, 0, n);
                    return text.toString();
                }
                byte[] buffer = new byte[8192];
                while (in.read(buffer) > 0) { }
                return null;
            }
        } finally {
            connection.disconnect();
        }
    }

    private void send(final Event event) {
        handler.post(() -> {
            EventListener current = listener;
            if (current != null) current.onEvent(event);
        });
    }
}
