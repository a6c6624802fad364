// Run-time stand-in for libvlc's org.videolan.libvlc.util.VLCVideoLayout: the frame (player_surface_frame)
// with its video surface (surface_video), built in code; ids are taken from the app's resources by name.
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
        setupLayout(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(context);
    }

    private void setupLayout(Context context) {
        FrameLayout frame = new FrameLayout(context);
        // When the app has no id of that name, getIdentifier gives 0 here, while libvlc's own
        // layout always defines these ids.
        frame.setId(context.getResources().getIdentifier("player_surface_frame", "id", context.getPackageName()));
        SurfaceView surface = new SurfaceView(context);
        surface.setId(context.getResources().getIdentifier("surface_video", "id", context.getPackageName()));
        frame.addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
