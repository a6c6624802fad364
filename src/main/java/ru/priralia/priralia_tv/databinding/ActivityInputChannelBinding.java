/*
 * Gives typed access to the activity_input_channel layout, whose only required child is an
 * EditText for a channel number. inflate inflates the layout and delegates to bind, which throws a
 * NullPointerException naming the id if that EditText is missing and casts the root to
 * ConstraintLayout.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

public final class ActivityInputChannelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText etChannelNumber;

  private ActivityInputChannelBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText etChannelNumber) {
    this.rootView = rootView;
    this.etChannelNumber = etChannelNumber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the root unattached.
   */
  @NonNull
  public static ActivityInputChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true; it always supplies layout params,
   * since inflation never attaches by itself.
   */
  @NonNull
  public static ActivityInputChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_input_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInputChannelBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this block to the throw, with id naming the view that was not
    // found.
    missingId: {
      id = R.id.etChannelNumber;
      EditText etChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (etChannelNumber == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout and throws ClassCastException
      // otherwise.
      return new ActivityInputChannelBinding((ConstraintLayout) rootView, etChannelNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
