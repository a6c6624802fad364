/*
 * Binds a channel card whose layout is inflated directly into a caller-supplied parent, with the
 * parent itself serving as the root. inflate requires a non-null parent, attaches the layout's
 * content to it, and passes the parent to bind. bind resolves ten children in a fixed order:
 * TextViews, ImageViews, a LinearLayout and a ProgressBar. It builds the binding only when all are
 * found, or throws naming the first id missing.
 */
package ru.priralia.priralia_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.priralia.priralia_tv.R;

public final class LayoutTvchannelCardBinding implements ViewBinding {
  /**
   * Holds the parent passed to inflate, or any view passed to bind, as a plain View, so no root
   * type is enforced.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView cardBroadcastUntil;

  @NonNull
  public final TextView cardChannelName;

  @NonNull
  public final ImageView cardImage;

  /**
   * A LinearLayout child within the card, resolved like the other fields and required by bind.
   */
  @NonNull
  public final LinearLayout cardInfo;

  @NonNull
  public final ImageView cardLogo;

  @NonNull
  public final TextView cardOrder;

  @NonNull
  public final ProgressBar cardPb;

  @NonNull
  public final TextView cardTvprogramName;

  @NonNull
  public final ImageView ivCardDvrLogo;

  @NonNull
  public final ImageView ivCardFavorite;

  /**
   * Reached only from bind after all ten lookups succeed; it stores references and performs no
   * checks.
   */
  private LayoutTvchannelCardBinding(@NonNull View rootView,
      @NonNull TextView cardBroadcastUntil, @NonNull TextView cardChannelName,
      @NonNull ImageView cardImage, @NonNull LinearLayout cardInfo, @NonNull ImageView cardLogo,
      @NonNull TextView cardOrder, @NonNull ProgressBar cardPb,
      @NonNull TextView cardTvprogramName, @NonNull ImageView ivCardDvrLogo,
      @NonNull ImageView ivCardFavorite) {
    this.rootView = rootView;
    this.cardBroadcastUntil = cardBroadcastUntil;
    this.cardChannelName = cardChannelName;
    this.cardImage = cardImage;
    this.cardInfo = cardInfo;
    this.cardLogo = cardLogo;
    this.cardOrder = cardOrder;
    this.cardPb = cardPb;
    this.cardTvprogramName = cardTvprogramName;
    this.ivCardDvrLogo = ivCardDvrLogo;
    this.ivCardFavorite = ivCardFavorite;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The explicit null check makes a missing parent fail immediately with a message naming parent.
   * Because inflate is called with a non-null root, the content is attached to parent, and parent
   * is then bound as the card's root. Calling this twice on one parent adds the content twice, and
   * the lookups can then match whichever copy is found first.
   */
  @NonNull
  public static LayoutTvchannelCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.layout_tvchannel_card, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutTvchannelCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookup order is card_broadcast_until through ivCardFavorite, as written. For example, if
    // card_pb is missing, six lookups succeed, id becomes R.id.card_pb at the break, and the three
    // later ids go unchecked.
    missingId: {
      id = R.id.card_broadcast_until;
      TextView cardBroadcastUntil = ViewBindings.findChildViewById(rootView, id);
      if (cardBroadcastUntil == null) {
        break missingId;
      }

      id = R.id.card_channel_name;
      TextView cardChannelName = ViewBindings.findChildViewById(rootView, id);
      if (cardChannelName == null) {
        break missingId;
      }

      id = R.id.card_image;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_info;
      LinearLayout cardInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardInfo == null) {
        break missingId;
      }

      id = R.id.card_logo;
      ImageView cardLogo = ViewBindings.findChildViewById(rootView, id);
      if (cardLogo == null) {
        break missingId;
      }

      id = R.id.card_order;
      TextView cardOrder = ViewBindings.findChildViewById(rootView, id);
      if (cardOrder == null) {
        break missingId;
      }

      id = R.id.card_pb;
      ProgressBar cardPb = ViewBindings.findChildViewById(rootView, id);
      if (cardPb == null) {
        break missingId;
      }

      id = R.id.card_tvprogram_name;
      TextView cardTvprogramName = ViewBindings.findChildViewById(rootView, id);
      if (cardTvprogramName == null) {
        break missingId;
      }

      id = R.id.ivCardDvrLogo;
      ImageView ivCardDvrLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivCardDvrLogo == null) {
        break missingId;
      }

      id = R.id.ivCardFavorite;
      ImageView ivCardFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivCardFavorite == null) {
        break missingId;
      }

      // No cast is done, so any root with the ten children produces a binding.
      return new LayoutTvchannelCardBinding(rootView, cardBroadcastUntil, cardChannelName,
          cardImage, cardInfo, cardLogo, cardOrder, cardPb, cardTvprogramName, ivCardDvrLogo,
          ivCardFavorite);
    }
    // Reachable only through a break, so id is the failed lookup; its resource name completes the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
