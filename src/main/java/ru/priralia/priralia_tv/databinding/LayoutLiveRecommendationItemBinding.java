/*
 * Binds an inflated layout_live_recommendation_item to its five children: two ImageViews, two
 * ProgressBars and a TextView. Callers inflate through one of the two inflate overloads, both of
 * which end in bind. bind resolves the children in a fixed order and builds the binding only when
 * all are present. Otherwise it throws with the first missing id.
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

import ru.priralia.priralia_tv.R;

public final class LayoutLiveRecommendationItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivLRLogo;

  @NonNull
  public final ImageView ivLRSnap;

  /**
   * Found under its own id, separate from pbLiveRecommendation, so the two bars can be driven
   * independently.
   */
  @NonNull
  public final ProgressBar pbLRPlaceholder;

  @NonNull
  public final ProgressBar pbLiveRecommendation;

  @NonNull
  public final TextView tvLRName;

  private LayoutLiveRecommendationItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivLRLogo, @NonNull ImageView ivLRSnap,
      @NonNull ProgressBar pbLRPlaceholder, @NonNull ProgressBar pbLiveRecommendation,
      @NonNull TextView tvLRName) {
    this.rootView = rootView;
    this.ivLRLogo = ivLRLogo;
    this.ivLRSnap = ivLRSnap;
    this.pbLRPlaceholder = pbLRPlaceholder;
    this.pbLiveRecommendation = pbLiveRecommendation;
    this.tvLRName = tvLRName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveRecommendationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The row is inflated with attachToRoot false, and attaching is done by a separate addView call,
   * so bind always receives the row itself and never the parent. If attachToParent is true, parent
   * must be non-null.
   */
  @NonNull
  public static LayoutLiveRecommendationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_recommendation_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveRecommendationItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order of these lookups decides which id is reported. For example, if both ivLRSnap and
    // tvLRName are missing, the break happens at ivLRSnap, so the exception names ivLRSnap and
    // tvLRName is never looked up.
    missingId: {
      id = R.id.ivLRLogo;
      ImageView ivLRLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLRLogo == null) {
        break missingId;
      }

      id = R.id.ivLRSnap;
      ImageView ivLRSnap = ViewBindings.findChildViewById(rootView, id);
      if (ivLRSnap == null) {
        break missingId;
      }

      id = R.id.pbLRPlaceholder;
      ProgressBar pbLRPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (pbLRPlaceholder == null) {
        break missingId;
      }

      id = R.id.pbLiveRecommendation;
      ProgressBar pbLiveRecommendation = ViewBindings.findChildViewById(rootView, id);
      if (pbLiveRecommendation == null) {
        break missingId;
      }

      id = R.id.tvLRName;
      TextView tvLRName = ViewBindings.findChildViewById(rootView, id);
      if (tvLRName == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's top-level element is not a ConstraintLayout.
      return new LayoutLiveRecommendationItemBinding((ConstraintLayout) rootView, ivLRLogo, ivLRSnap,
          pbLRPlaceholder, pbLiveRecommendation, tvLRName);
    }
    // Only a break reaches this point, so id always holds the first failed lookup; its resource
    // name becomes the end of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
