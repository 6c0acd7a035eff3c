/*
 * Binds the item_route layout, whose root is a MaterialCardView holding five TextViews found by
 * id. bind collects them in order and treats routeCard as the root itself. It either returns the
 * filled holder or throws a NullPointerException with the resource name of the first absent
 * TextView.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.prilalio.nav.R;

public final class ItemRouteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView routeBadge;

  /**
   * Refers to the same view as rootView; it is exposed as a field so callers can use it like the
   * other named views.
   */
  @NonNull
  public final MaterialCardView routeCard;

  @NonNull
  public final TextView routeDistance;

  @NonNull
  public final TextView routeTag;

  @NonNull
  public final TextView routeTime;

  @NonNull
  public final TextView routeToll;

  private ItemRouteBinding(@NonNull MaterialCardView rootView, @NonNull TextView routeBadge,
      @NonNull MaterialCardView routeCard, @NonNull TextView routeDistance, @NonNull TextView routeTag,
      @NonNull TextView routeTime, @NonNull TextView routeToll) {
    this.rootView = rootView;
    this.routeBadge = routeBadge;
    this.routeCard = routeCard;
    this.routeDistance = routeDistance;
    this.routeTag = routeTag;
    this.routeTime = routeTime;
    this.routeToll = routeToll;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRouteBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Order is routeBadge, routeDistance, routeTag, routeTime, routeToll; e.g. with routeTag and
    // routeToll both absent, the error names routeTag.
    missingId: {
      id = R.id.routeBadge;
      TextView routeBadge = ViewBindings.findChildViewById(rootView, id);
      if (routeBadge == null) {
        break missingId;
      }

      // routeCard needs no id or lookup, so id is not reassigned here and no break can occur at
      // this step. The cast runs before the remaining lookups, so a root that is not a card throws
      // ClassCastException before routeDistance is searched for.
      MaterialCardView routeCard = (MaterialCardView) rootView;

      id = R.id.routeDistance;
      TextView routeDistance = ViewBindings.findChildViewById(rootView, id);
      if (routeDistance == null) {
        break missingId;
      }

      id = R.id.routeTag;
      TextView routeTag = ViewBindings.findChildViewById(rootView, id);
      if (routeTag == null) {
        break missingId;
      }

      id = R.id.routeTime;
      TextView routeTime = ViewBindings.findChildViewById(rootView, id);
      if (routeTime == null) {
        break missingId;
      }

      id = R.id.routeToll;
      TextView routeToll = ViewBindings.findChildViewById(rootView, id);
      if (routeToll == null) {
        break missingId;
      }

      // rootView is given both as the root and, through routeCard, as a field, and both already
      // have the card type.
      return new ItemRouteBinding((MaterialCardView) rootView, routeBadge, routeCard, routeDistance,
          routeTag, routeTime, routeToll);
    }
    // Runs only after a break; the name comes from the id of the failing TextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
