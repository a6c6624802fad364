/*
 * Binds layout_tvchannel_details, whose root is a LinearLayout, to one ImageView and three
 * TextViews. Both inflate overloads produce a detached root, attach it to parent only on request,
 * and pass it to bind. bind checks the four children in a fixed order and builds the binding only
 * when all exist. Otherwise it throws with the first missing id.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

public final class LayoutTvchannelDetailsBinding implements ViewBinding {
  /**
   * Exposed through getRoot as the concrete LinearLayout type, so callers can use LinearLayout
   * methods without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChannelLogoDetails;

  @NonNull
  public final TextView tvChannelNameDetails;

  @NonNull
  public final TextView tvChannelNumber;

  @NonNull
  public final TextView tvProgramNameDetails;

  private LayoutTvchannelDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivChannelLogoDetails, @NonNull TextView tvChannelNameDetails,
      @NonNull TextView tvChannelNumber, @NonNull TextView tvProgramNameDetails) {
    this.rootView = rootView;
    this.ivChannelLogoDetails = ivChannelLogoDetails;
    this.tvChannelNameDetails = tvChannelNameDetails;
    this.tvChannelNumber = tvChannelNumber;
    this.tvProgramNameDetails = tvProgramNameDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no container layout params until it is added
   * somewhere.
   */
  @NonNull
  public static LayoutTvchannelDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches directly; a true attachToParent triggers a separate addView, which
   * requires parent to be non-null.
   */
  @NonNull
  public static LayoutTvchannelDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_tvchannel_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvchannelDetailsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If tvChannelNumber is missing, the logo and name lookups succeed first, id becomes
    // R.id.tvChannelNumber, and tvProgramNameDetails is never looked up.
    missingId: {
      id = R.id.ivChannelLogoDetails;
      ImageView ivChannelLogoDetails = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogoDetails == null) {
        break missingId;
      }

      id = R.id.tvChannelNameDetails;
      TextView tvChannelNameDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNameDetails == null) {
        break missingId;
      }

      id = R.id.tvChannelNumber;
      TextView tvChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNumber == null) {
        break missingId;
      }

      id = R.id.tvProgramNameDetails;
      TextView tvProgramNameDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramNameDetails == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout, even when all four
      // children exist.
      return new LayoutTvchannelDetailsBinding((LinearLayout) rootView, ivChannelLogoDetails,
          tvChannelNameDetails, tvChannelNumber, tvProgramNameDetails);
    }
    // Only a break leads here, so id always names the first failed lookup in the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
