/*
 * Binds one row of layout_epg_item to four typed children: two ImageViews and two TextViews.
 * inflate creates the row and passes it to bind, which checks each child in a fixed order and
 * throws on the first one missing. The root is cast to ConstraintLayout when the binding is built.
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

public final class LayoutEpgItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivLive;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final TextView tvProgramName;

  @NonNull
  public final TextView tvTime;

  /**
   * Called only from bind after all four lookups succeed, so every field is non-null for the life
   * of the binding.
   */
  private LayoutEpgItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivLive,
      @NonNull ImageView ivPoster, @NonNull TextView tvProgramName, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.ivLive = ivLive;
    this.ivPoster = ivPoster;
    this.tvProgramName = tvProgramName;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEpgItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and calls parent.addView itself when attachToParent is true, so the returned
   * root is always the row. In that case parent must be non-null.
   */
  @NonNull
  public static LayoutEpgItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_epg_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEpgItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in the order ivLive, ivPoster, tvProgramName, tvTime. If ivPoster is missing,
    // ivLive is found, id becomes R.id.ivPoster, the break fires, and the exception names ivPoster
    // without checking the last two.
    missingId: {
      id = R.id.ivLive;
      ImageView ivLive = ViewBindings.findChildViewById(rootView, id);
      if (ivLive == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.tvProgramName;
      TextView tvProgramName = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramName == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Casts the root, so a row whose top-level element is not a ConstraintLayout fails here with
      // ClassCastException even when all four children exist.
      return new LayoutEpgItemBinding((ConstraintLayout) rootView, ivLive, ivPoster, tvProgramName,
          tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
