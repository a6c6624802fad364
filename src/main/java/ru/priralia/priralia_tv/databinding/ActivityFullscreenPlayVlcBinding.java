/*
 * Gives typed references to the views of the activity_fullscreen_play_vlc layout, the libVLC-based
 * fullscreen player screen. It has the same controls as the Media3 screen binding, but its video
 * area is a VLCVideoLayout in place of an AspectRatioFrameLayout. inflate inflates the layout and
 * passes the root to bind, or bind can be called on a root inflated elsewhere. bind checks each
 * required view in a fixed order and throws a NullPointerException with the resource name of the
 * first one missing, so every field of a returned binding is non-null. The root must be a
 * ConstraintLayout and serves as both getRoot and fullscreenLayout.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.videolan.libvlc.util.VLCVideoLayout;

import ru.priralia.priralia_tv.R;

public final class ActivityFullscreenPlayVlcBinding implements ViewBinding {
  /**
   * Inflated root, returned by getRoot and also stored as fullscreenLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bLRBarManager;

  @NonNull
  public final ConstraintLayout clPopup;

  @NonNull
  public final FloatingActionButton fabChannelDown;

  @NonNull
  public final FloatingActionButton fabChannelUp;

  @NonNull
  public final FloatingActionButton fabEPG;

  @NonNull
  public final FloatingActionButton fabOnScreen;

  @NonNull
  public final FloatingActionButton fabPausePlay;

  @NonNull
  public final FloatingActionButton fabPlayInfoFSP;

  @NonNull
  public final FloatingActionButton fabSeekBackward;

  @NonNull
  public final FloatingActionButton fabSeekForward;

  /**
   * Filled from the root itself rather than by id lookup, so it always equals rootView.
   */
  @NonNull
  public final ConstraintLayout fullscreenLayout;

  @NonNull
  public final ImageView ivChannelLogoFSP;

  @NonNull
  public final ImageView ivRadioBG;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvLiveRecommendations;

  @NonNull
  public final SeekBar sbPlayingProgress;

  @NonNull
  public final Spinner spinnerRatio;

  @NonNull
  public final TextView tvArchive;

  @NonNull
  public final TextView tvChannelNameFSP;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvListenRadio;

  @NonNull
  public final TextView tvPlayProgInfo;

  @NonNull
  public final TextView tvTimeProgress;

  /**
   * libVLC's view for video output, the only field not present in the Media3 variant of this
   * screen.
   */
  @NonNull
  public final VLCVideoLayout vlcVideoLayout;

  /**
   * Private; bind calls it only once every required view has been resolved.
   */
  private ActivityFullscreenPlayVlcBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button bLRBarManager, @NonNull ConstraintLayout clPopup,
      @NonNull FloatingActionButton fabChannelDown, @NonNull FloatingActionButton fabChannelUp,
      @NonNull FloatingActionButton fabEPG, @NonNull FloatingActionButton fabOnScreen,
      @NonNull FloatingActionButton fabPausePlay, @NonNull FloatingActionButton fabPlayInfoFSP,
      @NonNull FloatingActionButton fabSeekBackward, @NonNull FloatingActionButton fabSeekForward,
      @NonNull ConstraintLayout fullscreenLayout, @NonNull ImageView ivChannelLogoFSP,
      @NonNull ImageView ivRadioBG, @NonNull ProgressBar pbLoading,
      @NonNull RecyclerView rvLiveRecommendations, @NonNull SeekBar sbPlayingProgress,
      @NonNull Spinner spinnerRatio, @NonNull TextView tvArchive,
      @NonNull TextView tvChannelNameFSP, @NonNull TextView tvError, @NonNull TextView tvListenRadio,
      @NonNull TextView tvPlayProgInfo, @NonNull TextView tvTimeProgress,
      @NonNull VLCVideoLayout vlcVideoLayout) {
    this.rootView = rootView;
    this.bLRBarManager = bLRBarManager;
    this.clPopup = clPopup;
    this.fabChannelDown = fabChannelDown;
    this.fabChannelUp = fabChannelUp;
    this.fabEPG = fabEPG;
    this.fabOnScreen = fabOnScreen;
    this.fabPausePlay = fabPausePlay;
    this.fabPlayInfoFSP = fabPlayInfoFSP;
    this.fabSeekBackward = fabSeekBackward;
    this.fabSeekForward = fabSeekForward;
    this.fullscreenLayout = fullscreenLayout;
    this.ivChannelLogoFSP = ivChannelLogoFSP;
    this.ivRadioBG = ivRadioBG;
    this.pbLoading = pbLoading;
    this.rvLiveRecommendations = rvLiveRecommendations;
    this.sbPlayingProgress = sbPlayingProgress;
    this.spinnerRatio = spinnerRatio;
    this.tvArchive = tvArchive;
    this.tvChannelNameFSP = tvChannelNameFSP;
    this.tvError = tvError;
    this.tvListenRadio = tvListenRadio;
    this.tvPlayProgInfo = tvPlayProgInfo;
    this.tvTimeProgress = tvTimeProgress;
    this.vlcVideoLayout = vlcVideoLayout;
  }

  /**
   * Returns the root ConstraintLayout for use with setContentView or a parent container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is supplied, so the root is created without layout params from a container and is
   * not attached anywhere.
   */
  @NonNull
  public static ActivityFullscreenPlayVlcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView is called on it.
   */
  @NonNull
  public static ActivityFullscreenPlayVlcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false means parent only supplies layout params; the optional
    // attach is done explicitly below.
    View root = inflater.inflate(R.layout.activity_fullscreen_play_vlc, parent, false);
    // Attaching here keeps root pointing at the inflated layout, so bind gets the layout root and
    // not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks views up among the root's descendants in declaration order and stops at the first one
   * not found.
   */
  @NonNull
  public static ActivityFullscreenPlayVlcBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be named in the exception.
    int id;
    // A break out of this block bypasses the return and reaches the throw, where id names the
    // failed lookup.
    missingId: {
      id = R.id.bLRBarManager;
      Button bLRBarManager = ViewBindings.findChildViewById(rootView, id);
      if (bLRBarManager == null) {
        break missingId;
      }

      id = R.id.clPopup;
      ConstraintLayout clPopup = ViewBindings.findChildViewById(rootView, id);
      if (clPopup == null) {
        break missingId;
      }

      id = R.id.fabChannelDown;
      FloatingActionButton fabChannelDown = ViewBindings.findChildViewById(rootView, id);
      if (fabChannelDown == null) {
        break missingId;
      }

      id = R.id.fabChannelUp;
      FloatingActionButton fabChannelUp = ViewBindings.findChildViewById(rootView, id);
      if (fabChannelUp == null) {
        break missingId;
      }

      id = R.id.fabEPG;
      FloatingActionButton fabEPG = ViewBindings.findChildViewById(rootView, id);
      if (fabEPG == null) {
        break missingId;
      }

      id = R.id.fabOnScreen;
      FloatingActionButton fabOnScreen = ViewBindings.findChildViewById(rootView, id);
      if (fabOnScreen == null) {
        break missingId;
      }

      id = R.id.fabPausePlay;
      FloatingActionButton fabPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (fabPausePlay == null) {
        break missingId;
      }

      id = R.id.fabPlayInfoFSP;
      FloatingActionButton fabPlayInfoFSP = ViewBindings.findChildViewById(rootView, id);
      if (fabPlayInfoFSP == null) {
        break missingId;
      }

      id = R.id.fabSeekBackward;
      FloatingActionButton fabSeekBackward = ViewBindings.findChildViewById(rootView, id);
      if (fabSeekBackward == null) {
        break missingId;
      }

      id = R.id.fabSeekForward;
      FloatingActionButton fabSeekForward = ViewBindings.findChildViewById(rootView, id);
      if (fabSeekForward == null) {
        break missingId;
      }

      // The root stands in for fullscreenLayout with no lookup; a root that is not a
      // ConstraintLayout makes this cast throw ClassCastException.
      ConstraintLayout fullscreenLayout = (ConstraintLayout) rootView;

      id = R.id.ivChannelLogoFSP;
      ImageView ivChannelLogoFSP = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogoFSP == null) {
        break missingId;
      }

      id = R.id.ivRadioBG;
      ImageView ivRadioBG = ViewBindings.findChildViewById(rootView, id);
      if (ivRadioBG == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rvLiveRecommendations;
      RecyclerView rvLiveRecommendations = ViewBindings.findChildViewById(rootView, id);
      if (rvLiveRecommendations == null) {
        break missingId;
      }

      id = R.id.sbPlayingProgress;
      SeekBar sbPlayingProgress = ViewBindings.findChildViewById(rootView, id);
      if (sbPlayingProgress == null) {
        break missingId;
      }

      id = R.id.spinnerRatio;
      Spinner spinnerRatio = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRatio == null) {
        break missingId;
      }

      id = R.id.tvArchive;
      TextView tvArchive = ViewBindings.findChildViewById(rootView, id);
      if (tvArchive == null) {
        break missingId;
      }

      id = R.id.tvChannelNameFSP;
      TextView tvChannelNameFSP = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNameFSP == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvListenRadio;
      TextView tvListenRadio = ViewBindings.findChildViewById(rootView, id);
      if (tvListenRadio == null) {
        break missingId;
      }

      id = R.id.tvPlayProgInfo;
      TextView tvPlayProgInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayProgInfo == null) {
        break missingId;
      }

      id = R.id.tvTimeProgress;
      TextView tvTimeProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeProgress == null) {
        break missingId;
      }

      // vlcVideoLayout is checked last, so its absence is reported only when every other view was
      // found.
      id = R.id.vlcVideoLayout;
      VLCVideoLayout vlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoLayout == null) {
        break missingId;
      }

      // All twenty-four child views were found; the root appears twice, as rootView and
      // fullscreenLayout.
      return new ActivityFullscreenPlayVlcBinding((ConstraintLayout) rootView, bLRBarManager,
          clPopup, fabChannelDown, fabChannelUp, fabEPG, fabOnScreen, fabPausePlay, fabPlayInfoFSP,
          fabSeekBackward, fabSeekForward, fullscreenLayout, ivChannelLogoFSP, ivRadioBG, pbLoading,
          rvLiveRecommendations, sbPlayingProgress, spinnerRatio, tvArchive, tvChannelNameFSP,
          tvError, tvListenRadio, tvPlayProgInfo, tvTimeProgress, vlcVideoLayout);
    }
    // id still holds the id of the lookup that failed; if only vlcVideoLayout is missing, the
    // message ends with the resource name "id/vlcVideoLayout".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
