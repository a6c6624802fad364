package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

/**
 * Binds the proxy-check screen: a Button, ProgressBar and TextView under a ConstraintLayout root,
 * held as final fields. inflate builds the view tree and passes it to bind, which looks up the
 * three children in a fixed order and constructs the binding only when all of them are present;
 * otherwise it throws with the resource name of the first one missing.
 */
public final class ActivityCheckProxyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bCheckProxy;

  @NonNull
  public final ProgressBar pbCheckProxy;

  @NonNull
  public final TextView tvCheckProxy;

  private ActivityCheckProxyBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button bCheckProxy, @NonNull ProgressBar pbCheckProxy,
      @NonNull TextView tvCheckProxy) {
    this.rootView = rootView;
    this.bCheckProxy = bCheckProxy;
    this.pbCheckProxy = pbCheckProxy;
    this.tvCheckProxy = tvCheckProxy;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckProxyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCheckProxyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the caller's flag below; the parent here only shapes layout params.
    View root = inflater.inflate(R.layout.activity_check_proxy, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCheckProxyBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves exactly the failed ID
    // behind; if only pbCheckProxy is absent, the message names pbCheckProxy's resource.
    missingId: {
      id = R.id.bCheckProxy;
      Button bCheckProxy = ViewBindings.findChildViewById(rootView, id);
      if (bCheckProxy == null) {
        break missingId;
      }

      id = R.id.pbCheckProxy;
      ProgressBar pbCheckProxy = ViewBindings.findChildViewById(rootView, id);
      if (pbCheckProxy == null) {
        break missingId;
      }

      id = R.id.tvCheckProxy;
      TextView tvCheckProxy = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckProxy == null) {
        break missingId;
      }

      // The cast expects the layout root to be a ConstraintLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityCheckProxyBinding((ConstraintLayout) rootView, bCheckProxy, pbCheckProxy,
          tvCheckProxy);
    }
    // getResourceName turns the numeric ID into its full resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
