/*
 * Wraps one inflated channel-list row so callers reach its eleven child views through typed final
 * fields instead of repeated id lookups. Both inflate overloads end in bind, which looks up every
 * required child under the root in a fixed order. If all are present, bind builds the binding
 * through the private constructor; otherwise it throws, naming the first absent id. The root must
 * be a ConstraintLayout, because bind casts it before storing it.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.priralia.priralia_tv.R;

public final class LayoutChannelItemBinding implements ViewBinding {
  /**
   * The row's top-level view is kept private and exposed only through getRoot, which returns it as
   * the concrete ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton fabPlayInfoChI;

  @NonNull
  public final ImageView ivChannelLogoChI;

  @NonNull
  public final ImageView ivDvrLogo;

  @NonNull
  public final ImageView ivFav;

  @NonNull
  public final ImageView ivLockOpen;

  @NonNull
  public final ProgressBar pbNowTVProgram;

  @NonNull
  public final TextView tvBroadcastUntil;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvChannelOrder;

  @NonNull
  public final TextView tvProgramName;

  /**
   * Typed as plain View, so bind accepts any widget class that carries this id.
   */
  @NonNull
  public final View vHLine;

  /**
   * Private, so the only way to get an instance is through bind, which has already confirmed every
   * argument was found; the constructor just stores references and checks nothing itself.
   */
  private LayoutChannelItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton fabPlayInfoChI, @NonNull ImageView ivChannelLogoChI,
      @NonNull ImageView ivDvrLogo, @NonNull ImageView ivFav, @NonNull ImageView ivLockOpen,
      @NonNull ProgressBar pbNowTVProgram, @NonNull TextView tvBroadcastUntil,
      @NonNull TextView tvChannelName, @NonNull TextView tvChannelOrder,
      @NonNull TextView tvProgramName, @NonNull View vHLine) {
    this.rootView = rootView;
    this.fabPlayInfoChI = fabPlayInfoChI;
    this.ivChannelLogoChI = ivChannelLogoChI;
    this.ivDvrLogo = ivDvrLogo;
    this.ivFav = ivFav;
    this.ivLockOpen = ivLockOpen;
    this.pbNowTVProgram = pbNowTVProgram;
    this.tvBroadcastUntil = tvBroadcastUntil;
    this.tvChannelName = tvChannelName;
    this.tvChannelOrder = tvChannelOrder;
    this.tvProgramName = tvProgramName;
    this.vHLine = vHLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, so the row receives no container
   * layout params until something adds it.
   */
  @NonNull
  public static LayoutChannelItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attachToParent is true, then adds the row to parent
   * itself; this way the value handed to bind is the row and not the parent. When attachToParent
   * is true, parent must be non-null or addView throws NullPointerException. When it is false, a
   * supplied parent only shapes the layout params.
   */
  @NonNull
  public static LayoutChannelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_channel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each id under rootView in the listed order, so the id reported for a broken layout is
   * the earliest one missing. For example, if ivFav and tvChannelName are both absent, the first
   * four lookups succeed, the break fires with id equal to R.id.ivFav, and only ivFav appears in
   * the message.
   */
  @NonNull
  public static LayoutChannelItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.fabPlayInfoChI;
      FloatingActionButton fabPlayInfoChI = ViewBindings.findChildViewById(rootView, id);
      if (fabPlayInfoChI == null) {
        break missingId;
      }

      id = R.id.ivChannelLogoChI;
      ImageView ivChannelLogoChI = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogoChI == null) {
        break missingId;
      }

      id = R.id.ivDvrLogo;
      ImageView ivDvrLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivDvrLogo == null) {
        break missingId;
      }

      id = R.id.ivFav;
      ImageView ivFav = ViewBindings.findChildViewById(rootView, id);
      if (ivFav == null) {
        break missingId;
      }

      id = R.id.ivLockOpen;
      ImageView ivLockOpen = ViewBindings.findChildViewById(rootView, id);
      if (ivLockOpen == null) {
        break missingId;
      }

      id = R.id.pbNowTVProgram;
      ProgressBar pbNowTVProgram = ViewBindings.findChildViewById(rootView, id);
      if (pbNowTVProgram == null) {
        break missingId;
      }

      id = R.id.tvBroadcastUntil;
      TextView tvBroadcastUntil = ViewBindings.findChildViewById(rootView, id);
      if (tvBroadcastUntil == null) {
        break missingId;
      }

      id = R.id.tvChannelName;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      id = R.id.tvChannelOrder;
      TextView tvChannelOrder = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelOrder == null) {
        break missingId;
      }

      id = R.id.tvProgramName;
      TextView tvProgramName = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramName == null) {
        break missingId;
      }

      id = R.id.vHLine;
      View vHLine = ViewBindings.findChildViewById(rootView, id);
      if (vHLine == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout, even though every child exists.
      return new LayoutChannelItemBinding((ConstraintLayout) rootView, fabPlayInfoChI,
          ivChannelLogoChI, ivDvrLogo, ivFav, ivLockOpen, pbNowTVProgram, tvBroadcastUntil,
          tvChannelName, tvChannelOrder, tvProgramName, vHLine);
    }
    // Reachable only through a break, so id holds the lookup that failed; getResourceName turns it
    // into a readable package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
