/*
 * Binds a title bar by inflating its content straight into a caller-supplied parent and then
 * binding the parent itself, which becomes the root. bind looks up four children in order: a
 * SettingsOrbView, an ImageView, a leanback SearchOrbView and a TextView. It throws on the first
 * one missing. No parent-less inflate overload exists, since the content needs a container to
 * attach to.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.SearchOrbView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;
import ru.priralia.priralia_tv.android_tv.SettingsOrbView;

public final class LayoutTitleViewBinding implements ViewBinding {
  /**
   * Typed as plain View because it is whatever parent the caller passed, not an element from the
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final SettingsOrbView settingsOrb;

  @NonNull
  public final ImageView titleBadge;

  @NonNull
  public final SearchOrbView titleOrb;

  @NonNull
  public final TextView titleText;

  private LayoutTitleViewBinding(@NonNull View rootView, @NonNull SettingsOrbView settingsOrb,
      @NonNull ImageView titleBadge, @NonNull SearchOrbView titleOrb,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.settingsOrb = settingsOrb;
    this.titleBadge = titleBadge;
    this.titleOrb = titleOrb;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The two-argument inflate attaches the content to parent, because parent is non-null. Its
   * return value is ignored and parent is bound instead, so the lookups search everything under
   * parent, including views it held before.
   */
  @NonNull
  public static LayoutTitleViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.layout_title_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutTitleViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A title_badge missing from the layout stops the lookups there, so the exception names
    // title_badge and the two later ids are never checked.
    missingId: {
      id = R.id.settings_orb;
      SettingsOrbView settingsOrb = ViewBindings.findChildViewById(rootView, id);
      if (settingsOrb == null) {
        break missingId;
      }

      id = R.id.title_badge;
      ImageView titleBadge = ViewBindings.findChildViewById(rootView, id);
      if (titleBadge == null) {
        break missingId;
      }

      id = R.id.title_orb;
      SearchOrbView titleOrb = ViewBindings.findChildViewById(rootView, id);
      if (titleOrb == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // No cast is needed because the root is kept as a plain View, so any parent type is
      // accepted.
      return new LayoutTitleViewBinding(rootView, settingsOrb, titleBadge, titleOrb, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
