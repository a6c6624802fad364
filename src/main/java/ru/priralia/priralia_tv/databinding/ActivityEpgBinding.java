package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.priralia.priralia_tv.R;

/**
 * Binds the EPG layout, whose root FrameLayout also serves as epgFragmentContainer; inflate
 * creates the view and bind wraps it without searching for children.
 */
public final class ActivityEpgBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout epgFragmentContainer;

  private ActivityEpgBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout epgFragmentContainer) {
    this.rootView = rootView;
    this.epgFragmentContainer = epgFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_epg, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpgBinding bind(@NonNull View rootView) {
    // A null root fails here with a message naming rootView, before any cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast expects the layout root to be a FrameLayout; both fields then hold the same view
    // instance.
    FrameLayout epgFragmentContainer = (FrameLayout) rootView;

    return new ActivityEpgBinding((FrameLayout) rootView, epgFragmentContainer);
  }
}
