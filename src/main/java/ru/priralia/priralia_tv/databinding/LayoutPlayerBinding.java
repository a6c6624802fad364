/*
 * Binds layout_player, whose top-level element is itself a media3 PlayerView, so bind looks up no
 * children. It casts the root and stores that one object in both rootView and exoPlayerView.
 * inflate follows the same detached-then-addView pattern as the other row layouts.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import ru.priralia.priralia_tv.R;

public final class LayoutPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  /**
   * Holds the same object as rootView; it gives callers a named handle on the player.
   */
  @NonNull
  public final PlayerView exoPlayerView;

  private LayoutPlayerBinding(@NonNull PlayerView rootView, @NonNull PlayerView exoPlayerView) {
    this.rootView = rootView;
    this.exoPlayerView = exoPlayerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPlayerBinding bind(@NonNull View rootView) {
    // Fails with a NullPointerException naming rootView before the cast is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException for any other root type; unlike the lookup-based bindings, no
    // missing-id message is produced.
    PlayerView playerView = (PlayerView) rootView;

    return new LayoutPlayerBinding((PlayerView) rootView, playerView);
  }
}
