/*
 * Holds typed references to the views of the activity_search layout, so callers reach them through
 * fields instead of repeated id lookups. Both inflate methods build the view tree from
 * R.layout.activity_search and hand its root to bind. bind looks up 34 child views by id and fails
 * with a NullPointerException naming the first one that is absent; otherwise it passes them all to
 * the private constructor. The resulting object keeps the root and every found view in final
 * fields, so each reference is fixed once binding succeeds.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.prilalio.nav.R;

/**
 * Implementing ViewBinding makes getRoot the one member available to code that works against the
 * interface, while the public fields serve callers that know this concrete type.
 */
public final class ActivitySearchBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and returned by getRoot; bind requires it to be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is filled by bind from a child of the root with the matching R.id and
   * is non-null once the object exists; being final, they cannot be repointed, so a re-inflated
   * layout needs a new binding.
   */
  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSetOrigin;

  @NonNull
  public final MaterialButton btnWizardBack;

  @NonNull
  public final TabLayout searchTabs;

  @NonNull
  public final NestedScrollView stepRoute;

  @NonNull
  public final LinearLayout tabAddress;

  @NonNull
  public final NestedScrollView tabCategory;

  @NonNull
  public final NestedScrollView tabFrequent;

  /**
   * The w-prefixed fields from here through wWork are mostly MaterialButton, but wFrequent is a
   * LinearLayout and wFrequentHeader a TextView, so the view at each id in the layout must match
   * its declared type.
   */
  @NonNull
  public final MaterialButton wAtm;

  @NonNull
  public final MaterialButton wAttraction;

  @NonNull
  public final MaterialButton wBank;

  @NonNull
  public final MaterialButton wCoffee;

  @NonNull
  public final MaterialButton wFood;

  @NonNull
  public final LinearLayout wFrequent;

  @NonNull
  public final TextView wFrequentHeader;

  @NonNull
  public final MaterialButton wFuel;

  @NonNull
  public final MaterialButton wGrocery;

  @NonNull
  public final MaterialButton wHome;

  @NonNull
  public final MaterialButton wHospital;

  @NonNull
  public final MaterialButton wHotel;

  @NonNull
  public final MaterialButton wMosque;

  @NonNull
  public final MaterialButton wParking;

  @NonNull
  public final MaterialButton wPharmacy;

  @NonNull
  public final MaterialButton wWork;

  @NonNull
  public final TextView wizardAttribution;

  @NonNull
  public final MaterialSwitch wizardAvoid;

  @NonNull
  public final TextView wizardDest;

  @NonNull
  public final MaterialButton wizardGo;

  /**
   * Declared as a plain EditText, so the view at R.id.wizardInput must be an EditText or a
   * subclass of it.
   */
  @NonNull
  public final EditText wizardInput;

  /**
   * Found by id only; bind attaches no adapter or layout manager, so whoever uses this binding has
   * to set them.
   */
  @NonNull
  public final RecyclerView wizardResults;

  @NonNull
  public final LinearLayout wizardRouteCards;

  @NonNull
  public final MaterialCardView wizardSearchBar;

  @NonNull
  public final TextView wizardSummary;

  @NonNull
  public final TextView wizardTitle;

  /**
   * Private, so the only way to get an instance is through bind, which calls this after all
   * lookups pass; adding a view means a new field, a parameter here, an assignment below, and a
   * lookup plus an argument in bind, each in the same position.
   */
  private ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSetOrigin, @NonNull MaterialButton btnWizardBack,
      @NonNull TabLayout searchTabs, @NonNull NestedScrollView stepRoute,
      @NonNull LinearLayout tabAddress, @NonNull NestedScrollView tabCategory,
      @NonNull NestedScrollView tabFrequent, @NonNull MaterialButton wAtm,
      @NonNull MaterialButton wAttraction, @NonNull MaterialButton wBank,
      @NonNull MaterialButton wCoffee, @NonNull MaterialButton wFood,
      @NonNull LinearLayout wFrequent, @NonNull TextView wFrequentHeader,
      @NonNull MaterialButton wFuel, @NonNull MaterialButton wGrocery,
      @NonNull MaterialButton wHome, @NonNull MaterialButton wHospital,
      @NonNull MaterialButton wHotel, @NonNull MaterialButton wMosque,
      @NonNull MaterialButton wParking, @NonNull MaterialButton wPharmacy,
      @NonNull MaterialButton wWork, @NonNull TextView wizardAttribution,
      @NonNull MaterialSwitch wizardAvoid, @NonNull TextView wizardDest,
      @NonNull MaterialButton wizardGo, @NonNull EditText wizardInput,
      @NonNull RecyclerView wizardResults, @NonNull LinearLayout wizardRouteCards,
      @NonNull MaterialCardView wizardSearchBar, @NonNull TextView wizardSummary,
      @NonNull TextView wizardTitle) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnSetOrigin = btnSetOrigin;
    this.btnWizardBack = btnWizardBack;
    this.searchTabs = searchTabs;
    this.stepRoute = stepRoute;
    this.tabAddress = tabAddress;
    this.tabCategory = tabCategory;
    this.tabFrequent = tabFrequent;
    this.wAtm = wAtm;
    this.wAttraction = wAttraction;
    this.wBank = wBank;
    this.wCoffee = wCoffee;
    this.wFood = wFood;
    this.wFrequent = wFrequent;
    this.wFrequentHeader = wFrequentHeader;
    this.wFuel = wFuel;
    this.wGrocery = wGrocery;
    this.wHome = wHome;
    this.wHospital = wHospital;
    this.wHotel = wHotel;
    this.wMosque = wMosque;
    this.wParking = wParking;
    this.wPharmacy = wPharmacy;
    this.wWork = wWork;
    this.wizardAttribution = wizardAttribution;
    this.wizardAvoid = wizardAvoid;
    this.wizardDest = wizardDest;
    this.wizardGo = wizardGo;
    this.wizardInput = wizardInput;
    this.wizardResults = wizardResults;
    this.wizardRouteCards = wizardRouteCards;
    this.wizardSearchBar = wizardSearchBar;
    this.wizardSummary = wizardSummary;
    this.wizardTitle = wizardTitle;
  }

  /**
   * Returns the LinearLayout type rather than View, so callers of this class need no cast; it is
   * the same object bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from its XML layout attributes and
   * nothing is attached.
   */
  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent chooses whether the new root is added to parent; in both cases bind runs on the
   * inflated root.
   */
  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while still returning the inflated root itself, which bind needs; with true, the inflater
    // would return parent instead.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    // Attachment is done by hand after inflating, so parent must be non-null whenever
    // attachToParent is true, or addView fails with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a required view is absent the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Works on any already-inflated tree whose root is a LinearLayout containing every required id;
   * both inflate overloads end here, and it can be called directly for a view inflated elsewhere.
   */
  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Lookups run in field order and stop at the first null; e.g. if wBank and wHome are both
    // absent, id still holds R.id.wBank at the break, so only wBank is named and the lookups from
    // wCoffee on never run.
    missingId: {
      // id is assigned before each lookup, not after, so at any break it names the view that was
      // being searched for.
      id = R.id.btnSave;
      // A view that has the right id but a different class fails here with a ClassCastException
      // rather than the missing-view error, because the generic lookup result is cast to the
      // local's type.
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSetOrigin;
      MaterialButton btnSetOrigin = ViewBindings.findChildViewById(rootView, id);
      if (btnSetOrigin == null) {
        break missingId;
      }

      id = R.id.btnWizardBack;
      MaterialButton btnWizardBack = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardBack == null) {
        break missingId;
      }

      id = R.id.searchTabs;
      TabLayout searchTabs = ViewBindings.findChildViewById(rootView, id);
      if (searchTabs == null) {
        break missingId;
      }

      id = R.id.stepRoute;
      NestedScrollView stepRoute = ViewBindings.findChildViewById(rootView, id);
      if (stepRoute == null) {
        break missingId;
      }

      id = R.id.tabAddress;
      LinearLayout tabAddress = ViewBindings.findChildViewById(rootView, id);
      if (tabAddress == null) {
        break missingId;
      }

      id = R.id.tabCategory;
      NestedScrollView tabCategory = ViewBindings.findChildViewById(rootView, id);
      if (tabCategory == null) {
        break missingId;
      }

      id = R.id.tabFrequent;
      NestedScrollView tabFrequent = ViewBindings.findChildViewById(rootView, id);
      if (tabFrequent == null) {
        break missingId;
      }

      id = R.id.wAtm;
      MaterialButton wAtm = ViewBindings.findChildViewById(rootView, id);
      if (wAtm == null) {
        break missingId;
      }

      id = R.id.wAttraction;
      MaterialButton wAttraction = ViewBindings.findChildViewById(rootView, id);
      if (wAttraction == null) {
        break missingId;
      }

      id = R.id.wBank;
      MaterialButton wBank = ViewBindings.findChildViewById(rootView, id);
      if (wBank == null) {
        break missingId;
      }

      id = R.id.wCoffee;
      MaterialButton wCoffee = ViewBindings.findChildViewById(rootView, id);
      if (wCoffee == null) {
        break missingId;
      }

      id = R.id.wFood;
      MaterialButton wFood = ViewBindings.findChildViewById(rootView, id);
      if (wFood == null) {
        break missingId;
      }

      id = R.id.wFrequent;
      LinearLayout wFrequent = ViewBindings.findChildViewById(rootView, id);
      if (wFrequent == null) {
        break missingId;
      }

      id = R.id.wFrequentHeader;
      TextView wFrequentHeader = ViewBindings.findChildViewById(rootView, id);
      if (wFrequentHeader == null) {
        break missingId;
      }

      id = R.id.wFuel;
      MaterialButton wFuel = ViewBindings.findChildViewById(rootView, id);
      if (wFuel == null) {
        break missingId;
      }

      id = R.id.wGrocery;
      MaterialButton wGrocery = ViewBindings.findChildViewById(rootView, id);
      if (wGrocery == null) {
        break missingId;
      }

      id = R.id.wHome;
      MaterialButton wHome = ViewBindings.findChildViewById(rootView, id);
      if (wHome == null) {
        break missingId;
      }

      id = R.id.wHospital;
      MaterialButton wHospital = ViewBindings.findChildViewById(rootView, id);
      if (wHospital == null) {
        break missingId;
      }

      id = R.id.wHotel;
      MaterialButton wHotel = ViewBindings.findChildViewById(rootView, id);
      if (wHotel == null) {
        break missingId;
      }

      id = R.id.wMosque;
      MaterialButton wMosque = ViewBindings.findChildViewById(rootView, id);
      if (wMosque == null) {
        break missingId;
      }

      id = R.id.wParking;
      MaterialButton wParking = ViewBindings.findChildViewById(rootView, id);
      if (wParking == null) {
        break missingId;
      }

      id = R.id.wPharmacy;
      MaterialButton wPharmacy = ViewBindings.findChildViewById(rootView, id);
      if (wPharmacy == null) {
        break missingId;
      }

      id = R.id.wWork;
      MaterialButton wWork = ViewBindings.findChildViewById(rootView, id);
      if (wWork == null) {
        break missingId;
      }

      id = R.id.wizardAttribution;
      TextView wizardAttribution = ViewBindings.findChildViewById(rootView, id);
      if (wizardAttribution == null) {
        break missingId;
      }

      id = R.id.wizardAvoid;
      MaterialSwitch wizardAvoid = ViewBindings.findChildViewById(rootView, id);
      if (wizardAvoid == null) {
        break missingId;
      }

      id = R.id.wizardDest;
      TextView wizardDest = ViewBindings.findChildViewById(rootView, id);
      if (wizardDest == null) {
        break missingId;
      }

      id = R.id.wizardGo;
      MaterialButton wizardGo = ViewBindings.findChildViewById(rootView, id);
      if (wizardGo == null) {
        break missingId;
      }

      id = R.id.wizardInput;
      EditText wizardInput = ViewBindings.findChildViewById(rootView, id);
      if (wizardInput == null) {
        break missingId;
      }

      id = R.id.wizardResults;
      RecyclerView wizardResults = ViewBindings.findChildViewById(rootView, id);
      if (wizardResults == null) {
        break missingId;
      }

      id = R.id.wizardRouteCards;
      LinearLayout wizardRouteCards = ViewBindings.findChildViewById(rootView, id);
      if (wizardRouteCards == null) {
        break missingId;
      }

      id = R.id.wizardSearchBar;
      MaterialCardView wizardSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (wizardSearchBar == null) {
        break missingId;
      }

      id = R.id.wizardSummary;
      TextView wizardSummary = ViewBindings.findChildViewById(rootView, id);
      if (wizardSummary == null) {
        break missingId;
      }

      id = R.id.wizardTitle;
      TextView wizardTitle = ViewBindings.findChildViewById(rootView, id);
      if (wizardTitle == null) {
        break missingId;
      }

      // Reached only when all 34 lookups succeed; the cast of rootView comes last, so a root that
      // is not a LinearLayout throws ClassCastException only after every child was found. Argument
      // order must match the constructor positions exactly, since most neighbouring arguments
      // share a type and a swap would still compile.
      return new ActivitySearchBinding((LinearLayout) rootView, btnSave, btnSetOrigin,
          btnWizardBack, searchTabs, stepRoute, tabAddress, tabCategory, tabFrequent, wAtm,
          wAttraction, wBank, wCoffee, wFood, wFrequent, wFrequentHeader, wFuel, wGrocery, wHome,
          wHospital, wHotel, wMosque, wParking, wPharmacy, wWork, wizardAttribution, wizardAvoid,
          wizardDest, wizardGo, wizardInput, wizardResults, wizardRouteCards, wizardSearchBar,
          wizardSummary, wizardTitle);
    }
    // Runs only after a break, since the block otherwise ends in the return; getResourceName turns
    // the saved id into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that full name; e.g. for an absent wBank it ends
    // in id/wBank.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
