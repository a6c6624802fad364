/*
 * Wraps the layout_tvprogram_info view tree, exposing its two ImageViews and five TextViews as
 * final fields alongside the ConstraintLayout root. Callers either inflate, which builds the tree
 * and hands its root to bind, or call bind on a tree they already hold. bind resolves all seven
 * children by ID in a fixed order and throws on the first one missing, so a returned instance
 * never holds a null view.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

public final class LayoutTvprogramInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivChannelLogoTVPInfo;

  @NonNull
  public final ImageView ivTVProgramLogo;

  @NonNull
  public final TextView tvBroadcastingPeriod;

  @NonNull
  public final TextView tvChannelNameTVPInfo;

  @NonNull
  public final TextView tvDescrTVPInfo;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvProgramNameTVPInfo;

  private LayoutTvprogramInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivChannelLogoTVPInfo, @NonNull ImageView ivTVProgramLogo,
      @NonNull TextView tvBroadcastingPeriod, @NonNull TextView tvChannelNameTVPInfo,
      @NonNull TextView tvDescrTVPInfo, @NonNull TextView tvInfo,
      @NonNull TextView tvProgramNameTVPInfo) {
    this.rootView = rootView;
    this.ivChannelLogoTVPInfo = ivChannelLogoTVPInfo;
    this.ivTVProgramLogo = ivTVProgramLogo;
    this.tvBroadcastingPeriod = tvBroadcastingPeriod;
    this.tvChannelNameTVPInfo = tvChannelNameTVPInfo;
    this.tvDescrTVPInfo = tvDescrTVPInfo;
    this.tvInfo = tvInfo;
    this.tvProgramNameTVPInfo = tvProgramNameTVPInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvprogramInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent and does no attaching, so the caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvprogramInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root even when parent is given,
    // and parent only supplies layout params. If attachToParent is true, parent must be non-null
    // or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_tvprogram_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvprogramInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before searching, so when a break leaves the block, id identifies the
    // missing view. With ivChannelLogoTVPInfo present but ivTVProgramLogo absent, the exception
    // text carries ivTVProgramLogo's resource name, and the later IDs are never checked.
    missingId: {
      id = R.id.ivChannelLogoTVPInfo;
      ImageView ivChannelLogoTVPInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogoTVPInfo == null) {
        break missingId;
      }

      id = R.id.ivTVProgramLogo;
      ImageView ivTVProgramLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTVProgramLogo == null) {
        break missingId;
      }

      id = R.id.tvBroadcastingPeriod;
      TextView tvBroadcastingPeriod = ViewBindings.findChildViewById(rootView, id);
      if (tvBroadcastingPeriod == null) {
        break missingId;
      }

      id = R.id.tvChannelNameTVPInfo;
      TextView tvChannelNameTVPInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNameTVPInfo == null) {
        break missingId;
      }

      id = R.id.tvDescrTVPInfo;
      TextView tvDescrTVPInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDescrTVPInfo == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvProgramNameTVPInfo;
      TextView tvProgramNameTVPInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramNameTVPInfo == null) {
        break missingId;
      }

      // This is reached only when all seven lookups succeeded. The cast requires the root to be a
      // ConstraintLayout; otherwise it throws ClassCastException.
      return new LayoutTvprogramInfoBinding((ConstraintLayout) rootView, ivChannelLogoTVPInfo,
          ivTVProgramLogo, tvBroadcastingPeriod, tvChannelNameTVPInfo, tvDescrTVPInfo, tvInfo,
          tvProgramNameTVPInfo);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message, and
    // throws Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
