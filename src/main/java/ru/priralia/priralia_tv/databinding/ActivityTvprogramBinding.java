/*
 * Wraps the activity_tvprogram layout in a typed holder over a ConstraintLayout root with eight
 * required children: a Material FloatingActionButton, an ImageView, a ProgressBar, a RecyclerView
 * and four TextViews. inflate creates the tree and hands it to bind, which fetches the children by
 * id in declaration order. bind returns a binding only when every child exists; otherwise it
 * throws a NullPointerException naming the first missing id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.priralia.priralia_tv.R;

/** A view binding for use inside scopes owned by a single layout file. */
public final class ActivityTvprogramBinding implements ViewBinding {
  /**
   * The outermost view, returned by getRoot; it is never searched for by id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Material component type; the layout element must be a FloatingActionButton or a subclass, else
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FloatingActionButton fabPlayItemNow;

  @NonNull
  public final ImageView ivChannelLogoTVP;

  @NonNull
  public final ProgressBar pbPlayProg;

  /**
   * A plain RecyclerView found by the id rvTVPrograms; tvTVPrograms is a separate TextView id that
   * differs only in its prefix.
   */
  @NonNull
  public final RecyclerView rvTVPrograms;

  /**
   * The field name matches the id R.id.tvBroadcatingNow letter for letter, and references must use
   * that exact spelling.
   */
  @NonNull
  public final TextView tvBroadcatingNow;

  @NonNull
  public final TextView tvChannelNameTVPList;

  @NonNull
  public final TextView tvPlayProgInfo;

  @NonNull
  public final TextView tvTVPrograms;

  /**
   * Private, so instances come only from bind after every lookup has returned non-null; the
   * parameter order matches the field order.
   */
  private ActivityTvprogramBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton fabPlayItemNow, @NonNull ImageView ivChannelLogoTVP,
      @NonNull ProgressBar pbPlayProg, @NonNull RecyclerView rvTVPrograms,
      @NonNull TextView tvBroadcatingNow, @NonNull TextView tvChannelNameTVPList,
      @NonNull TextView tvPlayProgInfo, @NonNull TextView tvTVPrograms) {
    this.rootView = rootView;
    this.fabPlayItemNow = fabPlayItemNow;
    this.ivChannelLogoTVP = ivChannelLogoTVP;
    this.pbPlayProg = pbPlayProg;
    this.rvTVPrograms = rvTVPrograms;
    this.tvBroadcatingNow = tvBroadcatingNow;
    this.tvChannelNameTVPList = tvChannelNameTVPList;
    this.tvPlayProgInfo = tvPlayProgInfo;
    this.tvTVPrograms = tvTVPrograms;
  }

  /**
   * Returns the ConstraintLayout root directly, so callers get the concrete type without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvprogramBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to derive layout params from; the caller must add getRoot
    // to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvprogramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params from parent without adding it;
    // addView then attaches only when requested, which needs parent non-null.
    View root = inflater.inflate(R.layout.activity_tvprogram, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvprogramBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id so it can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order, so with both fabPlayItemNow and tvTVPrograms missing the error
      // names fabPlayItemNow and the remaining seven are skipped.
      id = R.id.fabPlayItemNow;
      FloatingActionButton fabPlayItemNow = ViewBindings.findChildViewById(rootView, id);
      if (fabPlayItemNow == null) {
        break missingId;
      }

      id = R.id.ivChannelLogoTVP;
      ImageView ivChannelLogoTVP = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogoTVP == null) {
        break missingId;
      }

      id = R.id.pbPlayProg;
      ProgressBar pbPlayProg = ViewBindings.findChildViewById(rootView, id);
      if (pbPlayProg == null) {
        break missingId;
      }

      id = R.id.rvTVPrograms;
      RecyclerView rvTVPrograms = ViewBindings.findChildViewById(rootView, id);
      if (rvTVPrograms == null) {
        break missingId;
      }

      id = R.id.tvBroadcatingNow;
      TextView tvBroadcatingNow = ViewBindings.findChildViewById(rootView, id);
      if (tvBroadcatingNow == null) {
        break missingId;
      }

      id = R.id.tvChannelNameTVPList;
      TextView tvChannelNameTVPList = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNameTVPList == null) {
        break missingId;
      }

      id = R.id.tvPlayProgInfo;
      TextView tvPlayProgInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayProgInfo == null) {
        break missingId;
      }

      id = R.id.tvTVPrograms;
      TextView tvTVPrograms = ViewBindings.findChildViewById(rootView, id);
      if (tvTVPrograms == null) {
        break missingId;
      }

      // Reached only when all eight children resolved; a root that is not a ConstraintLayout makes
      // this cast throw ClassCastException.
      return new ActivityTvprogramBinding((ConstraintLayout) rootView, fabPlayItemNow,
          ivChannelLogoTVP, pbPlayProg, rvTVPrograms, tvBroadcatingNow, tvChannelNameTVPList,
          tvPlayProgInfo, tvTVPrograms);
    }
    // getResourceName returns the package:type/entry form, so a missing pbPlayProg yields a
    // message ending in id/pbPlayProg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
