/*
 * Binds the tv_title_view layout, whose root is itself a TVTitleView. There are no children to
 * look up, so browseTitleGroup and getRoot() return the same object.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.priralia.priralia_tv.R;
import ru.priralia.priralia_tv.android_tv.TVTitleView;

public final class TvTitleViewBinding implements ViewBinding {
  @NonNull
  private final TVTitleView rootView;

  @NonNull
  public final TVTitleView browseTitleGroup;

  private TvTitleViewBinding(@NonNull TVTitleView rootView,
      @NonNull TVTitleView browseTitleGroup) {
    this.rootView = rootView;
    this.browseTitleGroup = browseTitleGroup;
  }

  @Override
  @NonNull
  public TVTitleView getRoot() {
    return rootView;
  }

  @NonNull
  public static TvTitleViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvTitleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, root stays the inflated TVTitleView rather than parent. Requesting
    // attachment with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.tv_title_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvTitleViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException unless the root is a TVTitleView, and the field and the
    // root share this one reference.
    TVTitleView browseTitleGroup = (TVTitleView) rootView;

    return new TvTitleViewBinding((TVTitleView) rootView, browseTitleGroup);
  }
}
