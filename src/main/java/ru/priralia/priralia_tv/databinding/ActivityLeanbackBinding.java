/*
 * Wraps the activity_leanback layout, whose root is itself a FragmentContainerView, so the binding
 * needs no child lookups. bind only checks for null and casts, and getRoot and mainBrowseFragment
 * refer to the same view.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import ru.priralia.priralia_tv.R;

public final class ActivityLeanbackBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView mainBrowseFragment;

  /**
   * Both arguments are the same object when called from bind.
   */
  private ActivityLeanbackBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView mainBrowseFragment) {
    this.rootView = rootView;
    this.mainBrowseFragment = mainBrowseFragment;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLeanbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches on its own; parent receives the root through addView only when
   * attachToParent is true, and must then be non-null.
   */
  @NonNull
  public static ActivityLeanbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_leanback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLeanbackBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, this explicit check is what reports a null root, as a
    // NullPointerException with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The fragment container is the root itself, so the cast throws ClassCastException if the root
    // is another kind of view.
    FragmentContainerView mainBrowseFragment = (FragmentContainerView) rootView;

    return new ActivityLeanbackBinding((FragmentContainerView) rootView, mainBrowseFragment);
  }
}
