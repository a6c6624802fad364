/*
 * Wraps the activity_tv_playback_vlc layout in a typed holder exposing thirty-two child views
 * beneath a ConstraintLayout root. These include two video surfaces, a media3 PlayerView with an
 * AspectRatioFrameLayout and a libVLC VLCVideoLayout, plus image buttons, text views, containers,
 * a loading ProgressBar, a leanback HorizontalGridView and the app's own SeekBar. inflate builds
 * the tree and passes its root to bind, which fetches every child by id in a fixed order. A
 * binding is built only when all ids resolve; the first absent one aborts with a
 * NullPointerException naming it, so the layout must hold both player surfaces at once.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.HorizontalGridView;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.videolan.libvlc.util.VLCVideoLayout;

import ru.priralia.priralia_tv.R;
import ru.priralia.priralia_tv.android_tv.SeekBar;

/** A view binding for use inside scopes owned by a single layout file. */
public final class ActivityTvPlaybackVlcBinding implements ViewBinding {
  /**
   * The outermost view, returned by getRoot and found by no id lookup; it is not one of the public
   * fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clTVPopup;

  @NonNull
  public final ConstraintLayout epgLayout;

  /**
   * Media3 AspectRatioFrameLayout bound next to exoPlayerTVView; bind also requires vlcTVLayout,
   * so all three video-related views must exist together.
   */
  @NonNull
  public final AspectRatioFrameLayout exoPlayerTVLayout;

  /**
   * Media3 PlayerView looked up by the id exoPlayerTVView; its presence is checked independently
   * of exoPlayerTVLayout.
   */
  @NonNull
  public final PlayerView exoPlayerTVView;

  /**
   * ibRatios and the four ibTVRatio buttons are five separate ids, each checked on its own, so
   * removing any one of them from the layout makes bind throw.
   */
  @NonNull
  public final ImageButton ibRatios;

  @NonNull
  public final ImageButton ibTVGoLive;

  @NonNull
  public final ImageButton ibTVGuide;

  @NonNull
  public final ImageButton ibTVInfo;

  @NonNull
  public final ImageButton ibTVPlayPause;

  /**
   * Bound from the id ibTVRatio_16_9; the underscores are dropped in the field name, and
   * ibTVRatio43 and ibTVRatio54 pair with ibTVRatio_4_3 and ibTVRatio_5_4 in the same way.
   */
  @NonNull
  public final ImageButton ibTVRatio169;

  @NonNull
  public final ImageButton ibTVRatio43;

  @NonNull
  public final ImageButton ibTVRatio54;

  @NonNull
  public final ImageButton ibTVRatioDefault;

  @NonNull
  public final ImageButton ibTVToStart;

  @NonNull
  public final ImageView ivTVChannelLogo;

  @NonNull
  public final ImageView ivTVRadioBG;

  @NonNull
  public final ConstraintLayout layoutActions;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final LinearLayout layoutChannelInfo;

  @NonNull
  public final LinearLayout layoutRatios;

  /**
   * Bound from the plain id linearLayout, a LinearLayout distinct from layoutButtons,
   * layoutChannelInfo and layoutRatios.
   */
  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ProgressBar pbTVLoading;

  /**
   * A leanback HorizontalGridView, a RecyclerView subclass, bound from the id rvEpg despite the rv
   * prefix.
   */
  @NonNull
  public final HorizontalGridView rvEpg;

  /**
   * Typed as the app's own ru.priralia.priralia_tv.android_tv.SeekBar, not android.widget.SeekBar;
   * the layout element must be that class or a subclass, or the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final SeekBar sbTVTimeline;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvEpgTitle;

  @NonNull
  public final TextView tvTVChannelName;

  @NonNull
  public final TextView tvTVChannelNumber;

  @NonNull
  public final TextView tvTVListenRadio;

  @NonNull
  public final TextView tvTVProgramName;

  @NonNull
  public final TextView tvTVProgress;

  /**
   * libVLC video surface from org.videolan.libvlc.util; it is fetched last, so its absence is
   * reported only when every earlier id was found.
   */
  @NonNull
  public final VLCVideoLayout vlcTVLayout;

  /**
   * Private, so instances come only from bind, which supplies every argument already checked
   * non-null; arguments map one to one onto the public fields in the same order.
   */
  private ActivityTvPlaybackVlcBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTVPopup, @NonNull ConstraintLayout epgLayout,
      @NonNull AspectRatioFrameLayout exoPlayerTVLayout, @NonNull PlayerView exoPlayerTVView,
      @NonNull ImageButton ibRatios, @NonNull ImageButton ibTVGoLive,
      @NonNull ImageButton ibTVGuide, @NonNull ImageButton ibTVInfo,
      @NonNull ImageButton ibTVPlayPause, @NonNull ImageButton ibTVRatio169,
      @NonNull ImageButton ibTVRatio43, @NonNull ImageButton ibTVRatio54,
      @NonNull ImageButton ibTVRatioDefault, @NonNull ImageButton ibTVToStart,
      @NonNull ImageView ivTVChannelLogo, @NonNull ImageView ivTVRadioBG,
      @NonNull ConstraintLayout layoutActions, @NonNull LinearLayout layoutButtons,
      @NonNull LinearLayout layoutChannelInfo, @NonNull LinearLayout layoutRatios,
      @NonNull LinearLayout linearLayout, @NonNull ProgressBar pbTVLoading,
      @NonNull HorizontalGridView rvEpg, @NonNull SeekBar sbTVTimeline,
      @NonNull TextView tvDescription, @NonNull TextView tvEpgTitle,
      @NonNull TextView tvTVChannelName, @NonNull TextView tvTVChannelNumber,
      @NonNull TextView tvTVListenRadio, @NonNull TextView tvTVProgramName,
      @NonNull TextView tvTVProgress, @NonNull VLCVideoLayout vlcTVLayout) {
    this.rootView = rootView;
    this.clTVPopup = clTVPopup;
    this.epgLayout = epgLayout;
    this.exoPlayerTVLayout = exoPlayerTVLayout;
    this.exoPlayerTVView = exoPlayerTVView;
    this.ibRatios = ibRatios;
    this.ibTVGoLive = ibTVGoLive;
    this.ibTVGuide = ibTVGuide;
    this.ibTVInfo = ibTVInfo;
    this.ibTVPlayPause = ibTVPlayPause;
    this.ibTVRatio169 = ibTVRatio169;
    this.ibTVRatio43 = ibTVRatio43;
    this.ibTVRatio54 = ibTVRatio54;
    this.ibTVRatioDefault = ibTVRatioDefault;
    this.ibTVToStart = ibTVToStart;
    this.ivTVChannelLogo = ivTVChannelLogo;
    this.ivTVRadioBG = ivTVRadioBG;
    this.layoutActions = layoutActions;
    this.layoutButtons = layoutButtons;
    this.layoutChannelInfo = layoutChannelInfo;
    this.layoutRatios = layoutRatios;
    this.linearLayout = linearLayout;
    this.pbTVLoading = pbTVLoading;
    this.rvEpg = rvEpg;
    this.sbTVTimeline = sbTVTimeline;
    this.tvDescription = tvDescription;
    this.tvEpgTitle = tvEpgTitle;
    this.tvTVChannelName = tvTVChannelName;
    this.tvTVChannelNumber = tvTVChannelNumber;
    this.tvTVListenRadio = tvTVListenRadio;
    this.tvTVProgramName = tvTVProgramName;
    this.tvTVProgress = tvTVProgress;
    this.vlcTVLayout = vlcTVLayout;
  }

  /**
   * The covariant return type gives callers a ConstraintLayout without a cast from View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-derived layout params and stays unattached
   * until the caller adds getRoot somewhere.
   */
  @NonNull
  public static ActivityTvPlaybackVlcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvPlaybackVlcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the root is added below and only when asked, which
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tv_playback_vlc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvPlaybackVlcBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id so it can be reported by name.
    int id;
    // id is set before each lookup and not changed after it, so at any break it holds exactly the
    // id that failed.
    missingId: {
      id = R.id.clTVPopup;
      // findChildViewById searches the children of rootView, not rootView itself, so the root's
      // own id cannot satisfy any lookup here.
      ConstraintLayout clTVPopup = ViewBindings.findChildViewById(rootView, id);
      if (clTVPopup == null) {
        break missingId;
      }

      id = R.id.epgLayout;
      ConstraintLayout epgLayout = ViewBindings.findChildViewById(rootView, id);
      if (epgLayout == null) {
        break missingId;
      }

      id = R.id.exoPlayerTVLayout;
      AspectRatioFrameLayout exoPlayerTVLayout = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayerTVLayout == null) {
        break missingId;
      }

      id = R.id.exoPlayerTVView;
      PlayerView exoPlayerTVView = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayerTVView == null) {
        break missingId;
      }

      id = R.id.ibRatios;
      ImageButton ibRatios = ViewBindings.findChildViewById(rootView, id);
      if (ibRatios == null) {
        break missingId;
      }

      id = R.id.ibTVGoLive;
      ImageButton ibTVGoLive = ViewBindings.findChildViewById(rootView, id);
      if (ibTVGoLive == null) {
        break missingId;
      }

      id = R.id.ibTVGuide;
      ImageButton ibTVGuide = ViewBindings.findChildViewById(rootView, id);
      if (ibTVGuide == null) {
        break missingId;
      }

      id = R.id.ibTVInfo;
      ImageButton ibTVInfo = ViewBindings.findChildViewById(rootView, id);
      if (ibTVInfo == null) {
        break missingId;
      }

      id = R.id.ibTVPlayPause;
      ImageButton ibTVPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (ibTVPlayPause == null) {
        break missingId;
      }

      // The resource id keeps its underscores while the local variable and field drop them.
      id = R.id.ibTVRatio_16_9;
      ImageButton ibTVRatio169 = ViewBindings.findChildViewById(rootView, id);
      if (ibTVRatio169 == null) {
        break missingId;
      }

      id = R.id.ibTVRatio_4_3;
      ImageButton ibTVRatio43 = ViewBindings.findChildViewById(rootView, id);
      if (ibTVRatio43 == null) {
        break missingId;
      }

      id = R.id.ibTVRatio_5_4;
      ImageButton ibTVRatio54 = ViewBindings.findChildViewById(rootView, id);
      if (ibTVRatio54 == null) {
        break missingId;
      }

      id = R.id.ibTVRatioDefault;
      ImageButton ibTVRatioDefault = ViewBindings.findChildViewById(rootView, id);
      if (ibTVRatioDefault == null) {
        break missingId;
      }

      id = R.id.ibTVToStart;
      ImageButton ibTVToStart = ViewBindings.findChildViewById(rootView, id);
      if (ibTVToStart == null) {
        break missingId;
      }

      id = R.id.ivTVChannelLogo;
      ImageView ivTVChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTVChannelLogo == null) {
        break missingId;
      }

      id = R.id.ivTVRadioBG;
      ImageView ivTVRadioBG = ViewBindings.findChildViewById(rootView, id);
      if (ivTVRadioBG == null) {
        break missingId;
      }

      id = R.id.layoutActions;
      ConstraintLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutActions == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.layoutChannelInfo;
      LinearLayout layoutChannelInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutChannelInfo == null) {
        break missingId;
      }

      id = R.id.layoutRatios;
      LinearLayout layoutRatios = ViewBindings.findChildViewById(rootView, id);
      if (layoutRatios == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.pbTVLoading;
      ProgressBar pbTVLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbTVLoading == null) {
        break missingId;
      }

      id = R.id.rvEpg;
      HorizontalGridView rvEpg = ViewBindings.findChildViewById(rootView, id);
      if (rvEpg == null) {
        break missingId;
      }

      id = R.id.sbTVTimeline;
      // The generic lookup result is assigned to the app's SeekBar type, so a different view class
      // under this id throws ClassCastException here rather than breaking out.
      SeekBar sbTVTimeline = ViewBindings.findChildViewById(rootView, id);
      if (sbTVTimeline == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvEpgTitle;
      TextView tvEpgTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTitle == null) {
        break missingId;
      }

      id = R.id.tvTVChannelName;
      TextView tvTVChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvTVChannelName == null) {
        break missingId;
      }

      id = R.id.tvTVChannelNumber;
      TextView tvTVChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvTVChannelNumber == null) {
        break missingId;
      }

      id = R.id.tvTVListenRadio;
      TextView tvTVListenRadio = ViewBindings.findChildViewById(rootView, id);
      if (tvTVListenRadio == null) {
        break missingId;
      }

      id = R.id.tvTVProgramName;
      TextView tvTVProgramName = ViewBindings.findChildViewById(rootView, id);
      if (tvTVProgramName == null) {
        break missingId;
      }

      id = R.id.tvTVProgress;
      TextView tvTVProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvTVProgress == null) {
        break missingId;
      }

      id = R.id.vlcTVLayout;
      VLCVideoLayout vlcTVLayout = ViewBindings.findChildViewById(rootView, id);
      if (vlcTVLayout == null) {
        break missingId;
      }

      // Reached only after all thirty-two lookups succeed; the root must be a ConstraintLayout or
      // this cast throws ClassCastException.
      return new ActivityTvPlaybackVlcBinding((ConstraintLayout) rootView, clTVPopup, epgLayout,
          exoPlayerTVLayout, exoPlayerTVView, ibRatios, ibTVGoLive, ibTVGuide, ibTVInfo,
          ibTVPlayPause, ibTVRatio169, ibTVRatio43, ibTVRatio54, ibTVRatioDefault, ibTVToStart,
          ivTVChannelLogo, ivTVRadioBG, layoutActions, layoutButtons, layoutChannelInfo,
          layoutRatios, linearLayout, pbTVLoading, rvEpg, sbTVTimeline, tvDescription, tvEpgTitle,
          tvTVChannelName, tvTVChannelNumber, tvTVListenRadio, tvTVProgramName, tvTVProgress,
          vlcTVLayout);
    }
    // For example, with clTVPopup present but epgLayout absent, id is R.id.epgLayout here and the
    // message ends in id/epgLayout; later ids are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
