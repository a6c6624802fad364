/*
 * Wraps the inflated channel-categories layout so callers reach its ConstraintLayout root and the
 * RadioGroup inside it without repeated lookups. Both inflate overloads end in bind, which finds
 * the child by ID and either builds the binding or throws, naming the missing view.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

public final class ActivityChannelCategoriesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RadioGroup rgCategories;

  private ActivityChannelCategoriesBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioGroup rgCategories) {
    this.rootView = rootView;
    this.rgCategories = rgCategories;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChannelCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChannelCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view itself, while a non-null parent
    // still supplies layout params; attaching is done by hand just below.
    View root = inflater.inflate(R.layout.activity_channel_categories, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChannelCategoriesBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup jump past the constructor with id still holding the
    // ID that was not found, so the exception below can report it.
    missingId: {
      id = R.id.rgCategories;
      RadioGroup rgCategories = ViewBindings.findChildViewById(rootView, id);
      if (rgCategories == null) {
        break missingId;
      }

      return new ActivityChannelCategoriesBinding((ConstraintLayout) rootView, rgCategories);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
