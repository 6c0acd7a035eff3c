/*
 * Binds the views of the navigation screen layout to typed, final fields, so activity code can
 * reach them without repeated id lookups. Callers either inflate the layout through one of the two
 * inflate methods or pass an already inflated root to bind. Both paths end in bind, the only place
 * the private constructor is called. bind looks up each required child by id in a fixed order and
 * returns a binding only when all of them are found; otherwise it throws for the first missing id.
 * Fields are set once at construction and exposed publicly, while the root is reached through
 * getRoot.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.prilalio.nav.R;
import com.prilalio.nav.ui.speedo.SpeedometerView;

import org.maplibre.android.maps.MapView;

/**
 * Holds one reference per view with an id in the layout this binding was built for; the class is
 * final and its constructor private, so bind is the only way to get an instance.
 */
public final class ActivityNavigationBinding implements ViewBinding {
  /**
   * Kept private and typed as the layout's root class; bind casts the root passed to it, so a root
   * of another class fails there with a ClassCastException before this is ever set.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and, because bind returns only after every lookup succeeds,
   * non-null for the binding's lifetime; fields are listed alphabetically by id, the same order
   * bind checks them in.
   */
  @NonNull
  public final LinearLayout arrivalChipRow;

  @NonNull
  public final TextView arrivalEmpty;

  @NonNull
  public final TextView arrivalHint;

  @NonNull
  public final HorizontalScrollView arrivalListScroll;

  @NonNull
  public final LinearLayout arrivalRow;

  @NonNull
  public final TextView arrivalTitle;

  @NonNull
  public final MaterialButton brakeAccident;

  @NonNull
  public final MaterialButton brakeFine;

  @NonNull
  public final MaterialButton brakeHazard;

  @NonNull
  public final TextView brakePromptMsg;

  @NonNull
  public final TextView brakePromptTitle;

  @NonNull
  public final MaterialButton brakeTraffic;

  @NonNull
  public final MaterialButton btnNavMute;

  @NonNull
  public final MaterialButton btnNavOverview;

  @NonNull
  public final MaterialButton btnNavReport;

  @NonNull
  public final MaterialCardView cardArrival;

  @NonNull
  public final MaterialCardView cardBrakePrompt;

  @NonNull
  public final MaterialCardView cardNavAlert;

  @NonNull
  public final MaterialCardView cardSpeedBump;

  @NonNull
  public final TextView exitBadge;

  @NonNull
  public final LinearLayout laneBar;

  @NonNull
  public final HorizontalScrollView laneBarScroll;

  @NonNull
  public final LinearLayout maneuverCard;

  @NonNull
  public final TextView maneuverDist;

  @NonNull
  public final ImageView maneuverIcon;

  @NonNull
  public final FrameLayout maneuverIconWrap;

  @NonNull
  public final TextView maneuverText;

  @NonNull
  public final TextView navAlertText;

  @NonNull
  public final LinearLayout navBottom;

  @NonNull
  public final LinearLayout navControls;

  @NonNull
  public final TextView navEta;

  @NonNull
  public final MaterialButton navExit;

  /**
   * A MapLibre MapView; the binding only holds the reference, so the host must still forward
   * lifecycle calls such as onCreate, onStart and onDestroy to it as the library requires.
   */
  @NonNull
  public final MapView navMap;

  @NonNull
  public final ImageView navNextIcon;

  @NonNull
  public final TextView navNextText;

  @NonNull
  public final MaterialButton navRecenter;

  @NonNull
  public final TextView navRemaining;

  /**
   * Typed as the project's SpeedometerView, so the layout must declare that class for this id; a
   * view of another class there makes bind fail with a ClassCastException rather than the
   * missing-view error.
   */
  @NonNull
  public final SpeedometerView navSpeedometer;

  @NonNull
  public final MaterialButton navTraffic;

  @NonNull
  public final MaterialButton navZoomIn;

  @NonNull
  public final MaterialButton navZoomOut;

  @NonNull
  public final TextView shieldChip;

  @NonNull
  public final TextView speedBumpText;

  @NonNull
  public final TextView speedLimitBadge;

  @NonNull
  public final ImageView trafficLight;

  /**
   * Private and only called from bind once all lookups pass, so the non-null annotations hold by
   * construction rather than by checks; argument order must match the call in bind, since many
   * parameters share a type and swapping two TextViews would still compile.
   */
  private ActivityNavigationBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout arrivalChipRow, @NonNull TextView arrivalEmpty,
      @NonNull TextView arrivalHint, @NonNull HorizontalScrollView arrivalListScroll,
      @NonNull LinearLayout arrivalRow, @NonNull TextView arrivalTitle,
      @NonNull MaterialButton brakeAccident, @NonNull MaterialButton brakeFine,
      @NonNull MaterialButton brakeHazard, @NonNull TextView brakePromptMsg,
      @NonNull TextView brakePromptTitle, @NonNull MaterialButton brakeTraffic,
      @NonNull MaterialButton btnNavMute, @NonNull MaterialButton btnNavOverview,
      @NonNull MaterialButton btnNavReport, @NonNull MaterialCardView cardArrival,
      @NonNull MaterialCardView cardBrakePrompt, @NonNull MaterialCardView cardNavAlert,
      @NonNull MaterialCardView cardSpeedBump, @NonNull TextView exitBadge,
      @NonNull LinearLayout laneBar, @NonNull HorizontalScrollView laneBarScroll,
      @NonNull LinearLayout maneuverCard, @NonNull TextView maneuverDist,
      @NonNull ImageView maneuverIcon, @NonNull FrameLayout maneuverIconWrap,
      @NonNull TextView maneuverText, @NonNull TextView navAlertText,
      @NonNull LinearLayout navBottom, @NonNull LinearLayout navControls, @NonNull TextView navEta,
      @NonNull MaterialButton navExit, @NonNull MapView navMap, @NonNull ImageView navNextIcon,
      @NonNull TextView navNextText, @NonNull MaterialButton navRecenter,
      @NonNull TextView navRemaining, @NonNull SpeedometerView navSpeedometer,
      @NonNull MaterialButton navTraffic, @NonNull MaterialButton navZoomIn,
      @NonNull MaterialButton navZoomOut, @NonNull TextView shieldChip,
      @NonNull TextView speedBumpText, @NonNull TextView speedLimitBadge,
      @NonNull ImageView trafficLight) {
    // Plain assignments with no copying or validation; the binding keeps the exact view objects
    // found in the hierarchy, so changes made through these fields show on screen directly.
    this.rootView = rootView;
    this.arrivalChipRow = arrivalChipRow;
    this.arrivalEmpty = arrivalEmpty;
    this.arrivalHint = arrivalHint;
    this.arrivalListScroll = arrivalListScroll;
    this.arrivalRow = arrivalRow;
    this.arrivalTitle = arrivalTitle;
    this.brakeAccident = brakeAccident;
    this.brakeFine = brakeFine;
    this.brakeHazard = brakeHazard;
    this.brakePromptMsg = brakePromptMsg;
    this.brakePromptTitle = brakePromptTitle;
    this.brakeTraffic = brakeTraffic;
    this.btnNavMute = btnNavMute;
    this.btnNavOverview = btnNavOverview;
    this.btnNavReport = btnNavReport;
    this.cardArrival = cardArrival;
    this.cardBrakePrompt = cardBrakePrompt;
    this.cardNavAlert = cardNavAlert;
    this.cardSpeedBump = cardSpeedBump;
    this.exitBadge = exitBadge;
    this.laneBar = laneBar;
    this.laneBarScroll = laneBarScroll;
    this.maneuverCard = maneuverCard;
    this.maneuverDist = maneuverDist;
    this.maneuverIcon = maneuverIcon;
    this.maneuverIconWrap = maneuverIconWrap;
    this.maneuverText = maneuverText;
    this.navAlertText = navAlertText;
    this.navBottom = navBottom;
    this.navControls = navControls;
    this.navEta = navEta;
    this.navExit = navExit;
    this.navMap = navMap;
    this.navNextIcon = navNextIcon;
    this.navNextText = navNextText;
    this.navRecenter = navRecenter;
    this.navRemaining = navRemaining;
    this.navSpeedometer = navSpeedometer;
    this.navTraffic = navTraffic;
    this.navZoomIn = navZoomIn;
    this.navZoomOut = navZoomOut;
    this.shieldChip = shieldChip;
    this.speedBumpText = speedBumpText;
    this.speedLimitBadge = speedLimitBadge;
    this.trafficLight = trafficLight;
  }

  /**
   * Returns the root as ConstraintLayout, narrowing the View declared by ViewBinding, so it can be
   * passed straight to setContentView or added to a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching; with a null parent, LayoutInflater does not
   * turn the layout_ attributes on the layout's root into layout parameters, which suits a content
   * view that an activity sets later.
   */
  @NonNull
  public static ActivityNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, the inflater uses it to build the root's layout parameters;
   * attachToParent true requires a non-null parent, since a null one makes the addView call throw
   * a NullPointerException.
   */
  @NonNull
  public static ActivityNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the view by hand afterwards, because inflating
    // with attach true would return the parent rather than the layout's own root, and bind needs
    // that root to search below and to cast to ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups search only below root, so running them after addView finds the same views as before
    // attaching.
    return bind(root);
  }

  /**
   * Works on any view tree that already contains this layout, such as one inflated elsewhere; it
   * inflates nothing and fails if the root is not a ConstraintLayout or if any required id is
   * absent below it.
   */
  @NonNull
  public static ActivityNavigationBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // The assignment must stay before the lookup; if it came after, a break would report the
      // previously checked id instead of the one that was not found.
      id = R.id.arrivalChipRow;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment;
      // a view of another class under this id throws ClassCastException instead of breaking out of
      // the block.
      LinearLayout arrivalChipRow = ViewBindings.findChildViewById(rootView, id);
      if (arrivalChipRow == null) {
        break missingId;
      }

      id = R.id.arrivalEmpty;
      TextView arrivalEmpty = ViewBindings.findChildViewById(rootView, id);
      if (arrivalEmpty == null) {
        break missingId;
      }

      id = R.id.arrivalHint;
      TextView arrivalHint = ViewBindings.findChildViewById(rootView, id);
      if (arrivalHint == null) {
        break missingId;
      }

      id = R.id.arrivalListScroll;
      HorizontalScrollView arrivalListScroll = ViewBindings.findChildViewById(rootView, id);
      if (arrivalListScroll == null) {
        break missingId;
      }

      id = R.id.arrivalRow;
      LinearLayout arrivalRow = ViewBindings.findChildViewById(rootView, id);
      if (arrivalRow == null) {
        break missingId;
      }

      id = R.id.arrivalTitle;
      TextView arrivalTitle = ViewBindings.findChildViewById(rootView, id);
      if (arrivalTitle == null) {
        break missingId;
      }

      id = R.id.brakeAccident;
      MaterialButton brakeAccident = ViewBindings.findChildViewById(rootView, id);
      if (brakeAccident == null) {
        break missingId;
      }

      id = R.id.brakeFine;
      MaterialButton brakeFine = ViewBindings.findChildViewById(rootView, id);
      if (brakeFine == null) {
        break missingId;
      }

      id = R.id.brakeHazard;
      MaterialButton brakeHazard = ViewBindings.findChildViewById(rootView, id);
      if (brakeHazard == null) {
        break missingId;
      }

      id = R.id.brakePromptMsg;
      TextView brakePromptMsg = ViewBindings.findChildViewById(rootView, id);
      if (brakePromptMsg == null) {
        break missingId;
      }

      id = R.id.brakePromptTitle;
      TextView brakePromptTitle = ViewBindings.findChildViewById(rootView, id);
      if (brakePromptTitle == null) {
        break missingId;
      }

      id = R.id.brakeTraffic;
      MaterialButton brakeTraffic = ViewBindings.findChildViewById(rootView, id);
      if (brakeTraffic == null) {
        break missingId;
      }

      id = R.id.btnNavMute;
      MaterialButton btnNavMute = ViewBindings.findChildViewById(rootView, id);
      if (btnNavMute == null) {
        break missingId;
      }

      id = R.id.btnNavOverview;
      MaterialButton btnNavOverview = ViewBindings.findChildViewById(rootView, id);
      if (btnNavOverview == null) {
        break missingId;
      }

      id = R.id.btnNavReport;
      MaterialButton btnNavReport = ViewBindings.findChildViewById(rootView, id);
      if (btnNavReport == null) {
        break missingId;
      }

      // Only presence is checked, not visibility; a card that the layout marks gone still has its
      // id in the tree and binds normally.
      id = R.id.cardArrival;
      MaterialCardView cardArrival = ViewBindings.findChildViewById(rootView, id);
      if (cardArrival == null) {
        break missingId;
      }

      id = R.id.cardBrakePrompt;
      MaterialCardView cardBrakePrompt = ViewBindings.findChildViewById(rootView, id);
      if (cardBrakePrompt == null) {
        break missingId;
      }

      id = R.id.cardNavAlert;
      MaterialCardView cardNavAlert = ViewBindings.findChildViewById(rootView, id);
      if (cardNavAlert == null) {
        break missingId;
      }

      id = R.id.cardSpeedBump;
      MaterialCardView cardSpeedBump = ViewBindings.findChildViewById(rootView, id);
      if (cardSpeedBump == null) {
        break missingId;
      }

      id = R.id.exitBadge;
      TextView exitBadge = ViewBindings.findChildViewById(rootView, id);
      if (exitBadge == null) {
        break missingId;
      }

      id = R.id.laneBar;
      LinearLayout laneBar = ViewBindings.findChildViewById(rootView, id);
      if (laneBar == null) {
        break missingId;
      }

      // Ids are checked in alphabetical order, so when several are missing, the first in that
      // order is reported; for example, with both laneBarScroll and navMap absent, the error names
      // laneBarScroll and navMap is never looked up.
      id = R.id.laneBarScroll;
      HorizontalScrollView laneBarScroll = ViewBindings.findChildViewById(rootView, id);
      if (laneBarScroll == null) {
        break missingId;
      }

      id = R.id.maneuverCard;
      LinearLayout maneuverCard = ViewBindings.findChildViewById(rootView, id);
      if (maneuverCard == null) {
        break missingId;
      }

      id = R.id.maneuverDist;
      TextView maneuverDist = ViewBindings.findChildViewById(rootView, id);
      if (maneuverDist == null) {
        break missingId;
      }

      id = R.id.maneuverIcon;
      ImageView maneuverIcon = ViewBindings.findChildViewById(rootView, id);
      if (maneuverIcon == null) {
        break missingId;
      }

      id = R.id.maneuverIconWrap;
      FrameLayout maneuverIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (maneuverIconWrap == null) {
        break missingId;
      }

      id = R.id.maneuverText;
      TextView maneuverText = ViewBindings.findChildViewById(rootView, id);
      if (maneuverText == null) {
        break missingId;
      }

      id = R.id.navAlertText;
      TextView navAlertText = ViewBindings.findChildViewById(rootView, id);
      if (navAlertText == null) {
        break missingId;
      }

      id = R.id.navBottom;
      LinearLayout navBottom = ViewBindings.findChildViewById(rootView, id);
      if (navBottom == null) {
        break missingId;
      }

      id = R.id.navControls;
      LinearLayout navControls = ViewBindings.findChildViewById(rootView, id);
      if (navControls == null) {
        break missingId;
      }

      id = R.id.navEta;
      TextView navEta = ViewBindings.findChildViewById(rootView, id);
      if (navEta == null) {
        break missingId;
      }

      id = R.id.navExit;
      MaterialButton navExit = ViewBindings.findChildViewById(rootView, id);
      if (navExit == null) {
        break missingId;
      }

      id = R.id.navMap;
      MapView navMap = ViewBindings.findChildViewById(rootView, id);
      if (navMap == null) {
        break missingId;
      }

      id = R.id.navNextIcon;
      ImageView navNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (navNextIcon == null) {
        break missingId;
      }

      id = R.id.navNextText;
      TextView navNextText = ViewBindings.findChildViewById(rootView, id);
      if (navNextText == null) {
        break missingId;
      }

      id = R.id.navRecenter;
      MaterialButton navRecenter = ViewBindings.findChildViewById(rootView, id);
      if (navRecenter == null) {
        break missingId;
      }

      id = R.id.navRemaining;
      TextView navRemaining = ViewBindings.findChildViewById(rootView, id);
      if (navRemaining == null) {
        break missingId;
      }

      id = R.id.navSpeedometer;
      SpeedometerView navSpeedometer = ViewBindings.findChildViewById(rootView, id);
      if (navSpeedometer == null) {
        break missingId;
      }

      id = R.id.navTraffic;
      MaterialButton navTraffic = ViewBindings.findChildViewById(rootView, id);
      if (navTraffic == null) {
        break missingId;
      }

      id = R.id.navZoomIn;
      MaterialButton navZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (navZoomIn == null) {
        break missingId;
      }

      id = R.id.navZoomOut;
      MaterialButton navZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (navZoomOut == null) {
        break missingId;
      }

      id = R.id.shieldChip;
      TextView shieldChip = ViewBindings.findChildViewById(rootView, id);
      if (shieldChip == null) {
        break missingId;
      }

      id = R.id.speedBumpText;
      TextView speedBumpText = ViewBindings.findChildViewById(rootView, id);
      if (speedBumpText == null) {
        break missingId;
      }

      id = R.id.speedLimitBadge;
      TextView speedLimitBadge = ViewBindings.findChildViewById(rootView, id);
      if (speedLimitBadge == null) {
        break missingId;
      }

      // The last lookup; reaching the return below means all 45 child views were found.
      id = R.id.trafficLight;
      ImageView trafficLight = ViewBindings.findChildViewById(rootView, id);
      if (trafficLight == null) {
        break missingId;
      }

      // rootView is cast only here, after all lookups, so a root of another class fails with
      // ClassCastException only when every child was found; a missing child is reported first.
      return new ActivityNavigationBinding((ConstraintLayout) rootView, arrivalChipRow,
          arrivalEmpty, arrivalHint, arrivalListScroll, arrivalRow, arrivalTitle, brakeAccident,
          brakeFine, brakeHazard, brakePromptMsg, brakePromptTitle, brakeTraffic, btnNavMute,
          btnNavOverview, btnNavReport, cardArrival, cardBrakePrompt, cardNavAlert, cardSpeedBump,
          exitBadge, laneBar, laneBarScroll, maneuverCard, maneuverDist, maneuverIcon,
          maneuverIconWrap, maneuverText, navAlertText, navBottom, navControls, navEta, navExit,
          navMap, navNextIcon, navNextText, navRecenter, navRemaining, navSpeedometer, navTraffic,
          navZoomIn, navZoomOut, shieldChip, speedBumpText, speedLimitBadge, trafficLight);
    }
    // Reached only through a break, so id holds the missing view's id; getResourceName converts
    // the numeric id into its resource name, so the message names the view rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, not an InflateException or
    // IllegalStateException, so callers catching failures from bind must catch this type. Example
    // message: "Missing required view with ID: com.prilalio.nav:id/navMap".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
