package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import ru.priralia.priralia_tv.R;

/**
 * Binds a layout whose root is itself a FragmentContainerView, so bind performs no child lookup
 * and reuses the root as contentSearchFragment. inflate creates the view, optionally attaches it
 * to the given parent, and hands it to bind.
 */
public final class ActivityContentSearchBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView contentSearchFragment;

  private ActivityContentSearchBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView contentSearchFragment) {
    this.rootView = rootView;
    this.contentSearchFragment = contentSearchFragment;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_content_search, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContentSearchBinding bind(@NonNull View rootView) {
    // With no child ID to report, a null root gets its own NullPointerException naming rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // contentSearchFragment and the root are one object, so getRoot() and the field return the
    // same view.
    FragmentContainerView contentSearchFragment = (FragmentContainerView) rootView;

    return new ActivityContentSearchBinding((FragmentContainerView) rootView,
        contentSearchFragment);
  }
}
