/*
 * Binds the tv_settings_orb views differently from layouts with their own root: the layout is
 * inflated straight into a required parent, and that parent itself becomes the binding root. bind
 * then finds settings_icon and settings_orb by ID inside it, and getRoot() returns the parent
 * container.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

public final class TvSettingsOrbBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView settingsIcon;

  @NonNull
  public final View settingsOrb;

  private TvSettingsOrbBinding(@NonNull View rootView, @NonNull ImageView settingsIcon,
      @NonNull View settingsOrb) {
    this.rootView = rootView;
    this.settingsIcon = settingsIcon;
    this.settingsOrb = settingsOrb;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSettingsOrbBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent cannot be null: the inflated children are attached to it, and it is the view bind
    // searches.
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // The two-argument inflate attaches to parent because parent is non-null, so the new children
    // land inside parent and the call's return value is not needed.
    inflater.inflate(R.layout.tv_settings_orb, parent);
    return bind(parent);
  }

  @NonNull
  public static TvSettingsOrbBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.settings_icon;
      ImageView settingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingsIcon == null) {
        break missingId;
      }

      id = R.id.settings_orb;
      View settingsOrb = ViewBindings.findChildViewById(rootView, id);
      if (settingsOrb == null) {
        break missingId;
      }

      return new TvSettingsOrbBinding(rootView, settingsIcon, settingsOrb);
    }
    // id holds the ID of the first lookup that failed, so the message names settings_icon or
    // settings_orb, whichever was missing first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
