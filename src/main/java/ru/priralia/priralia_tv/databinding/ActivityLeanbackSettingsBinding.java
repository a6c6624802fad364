/*
 * Wraps the inflated activity_leanback_settings layout, whose root is itself a
 * FragmentContainerView, in a typed holder. inflate builds the view tree and hands its root to
 * bind, which casts it and stores it twice, as rootView and as leanbackSettingsFragment, so both
 * fields refer to one object.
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

/** A view binding for use inside scopes owned by a single layout file. */
public final class ActivityLeanbackSettingsBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  /**
   * The same instance as rootView, since bind does no child lookup for this layout.
   */
  @NonNull
  public final FragmentContainerView leanbackSettingsFragment;

  private ActivityLeanbackSettingsBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView leanbackSettingsFragment) {
    this.rootView = rootView;
    this.leanbackSettingsFragment = leanbackSettingsFragment;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLeanbackSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLeanbackSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater size the root from the parent's layout
    // params without adding it; addView then attaches only on request, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_leanback_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLeanbackSettingsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view class makes this cast throw ClassCastException.
    FragmentContainerView leanbackSettingsFragment = (FragmentContainerView) rootView;

    return new ActivityLeanbackSettingsBinding((FragmentContainerView) rootView,
        leanbackSettingsFragment);
  }
}
