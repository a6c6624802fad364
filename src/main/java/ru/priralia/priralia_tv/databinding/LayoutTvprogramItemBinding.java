/*
 * Wraps the layout_tvprogram_item view tree with final fields for its two FloatingActionButtons,
 * the tvTVProgramInfo text and the vHLine view. inflate builds the tree from the layout resource,
 * optionally attaches it, and passes its root to bind, which looks up the four children by ID in
 * declaration order. A missing child aborts with a NullPointerException naming it, so no instance
 * is built with only some of its views.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.priralia.priralia_tv.R;

public final class LayoutTvprogramItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton fabPlayItem;

  @NonNull
  public final FloatingActionButton fabTVProgramInfo;

  @NonNull
  public final TextView tvTVProgramInfo;

  @NonNull
  public final View vHLine;

  private LayoutTvprogramItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton fabPlayItem,
      @NonNull FloatingActionButton fabTVProgramInfo, @NonNull TextView tvTVProgramInfo,
      @NonNull View vHLine) {
    this.rootView = rootView;
    this.fabPlayItem = fabPlayItem;
    this.fabTVProgramInfo = fabTVProgramInfo;
    this.tvTVProgramInfo = tvTVProgramInfo;
    this.vHLine = vHLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvprogramItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree, so the caller decides where getRoot() is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvprogramItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, the inflated root, not parent, is what gets bound. addView
    // below attaches it only when requested, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_tvprogram_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvprogramItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On a break, id keeps the ID whose lookup returned null. For example, if fabPlayItem and
    // fabTVProgramInfo are found but tvTVProgramInfo is not, the message names tvTVProgramInfo.
    missingId: {
      id = R.id.fabPlayItem;
      FloatingActionButton fabPlayItem = ViewBindings.findChildViewById(rootView, id);
      if (fabPlayItem == null) {
        break missingId;
      }

      id = R.id.fabTVProgramInfo;
      FloatingActionButton fabTVProgramInfo = ViewBindings.findChildViewById(rootView, id);
      if (fabTVProgramInfo == null) {
        break missingId;
      }

      id = R.id.tvTVProgramInfo;
      TextView tvTVProgramInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTVProgramInfo == null) {
        break missingId;
      }

      id = R.id.vHLine;
      View vHLine = ViewBindings.findChildViewById(rootView, id);
      if (vHLine == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new LayoutTvprogramItemBinding((ConstraintLayout) rootView, fabPlayItem,
          fabTVProgramInfo, tvTVProgramInfo, vHLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
