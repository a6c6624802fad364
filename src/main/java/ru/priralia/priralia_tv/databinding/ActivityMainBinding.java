/*
 * Wraps the activity_main layout, a ConstraintLayout root holding a ProgressBar, a RecyclerView
 * and a TextView, in a typed holder. inflate creates the tree and calls bind, which looks up each
 * required child by id in a fixed order. bind either returns a binding with all three set or
 * throws, naming the first id it could not find.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

/** A view binding for use inside scopes owned by a single layout file. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar pbBusy;

  @NonNull
  public final RecyclerView rvChannels;

  @NonNull
  public final TextView tvMsgMain;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar pbBusy,
      @NonNull RecyclerView rvChannels, @NonNull TextView tvMsgMain) {
    this.rootView = rootView;
    this.pbBusy = pbBusy;
    this.rvChannels = rvChannels;
    this.tvMsgMain = tvMsgMain;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id so it can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order, so with both pbBusy and tvMsgMain absent the error names
      // pbBusy and tvMsgMain is never searched.
      id = R.id.pbBusy;
      ProgressBar pbBusy = ViewBindings.findChildViewById(rootView, id);
      if (pbBusy == null) {
        break missingId;
      }

      id = R.id.rvChannels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.tvMsgMain;
      TextView tvMsgMain = ViewBindings.findChildViewById(rootView, id);
      if (tvMsgMain == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the root must be a ConstraintLayout or this
      // cast throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, pbBusy, rvChannels, tvMsgMain);
    }
    // getResourceName returns the package:type/entry form, so a missing rvChannels yields a
    // message ending in id/rvChannels.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
