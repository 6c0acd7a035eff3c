/*
 * Connects the views of the R.layout.activity_main layout to typed final fields. There are two
 * ways to get an instance: inflate builds the view tree from the layout and passes its root to
 * bind, while bind works on a tree that already exists. bind looks up every required id beneath
 * the root in a fixed order, stops at the first one that is absent, and throws a
 * NullPointerException that names it. Only when every lookup succeeds does it call the private
 * constructor, with the root cast to CoordinatorLayout. An instance holds nothing but the found
 * views, and getRoot returns the same root the instance was built from.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.prilalio.nav.R;

import org.maplibre.android.maps.MapView;

/**
 * Implements ViewBinding so getRoot can be reached through that interface. The class is final and
 * its only constructor is private, so every instance comes through bind. Because bind rejects
 * nulls before it calls the constructor, every field of every instance refers to a non-null view.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot. It is the same object
   * that was passed to bind, narrowed to CoordinatorLayout there, so a layout whose root is
   * another class fails with ClassCastException in bind and never reaches this field.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * First of the public view fields. Each one is final and assigned once by the constructor from
   * the matching local found in bind, so callers that keep a reference see the same view for the
   * life of the binding.
   */
  @NonNull
  public final TextView accountBody;

  @NonNull
  public final MaterialCardView accountCard;

  @NonNull
  public final TextView accountTitle;

  /**
   * Bound as a LinearLayout. The binding adds and removes no children, so at bind time it holds
   * exactly the children the layout declares; the same is true of every other container field
   * here.
   */
  @NonNull
  public final LinearLayout alertsContainer;

  @NonNull
  public final TextView alertsEmpty;

  @NonNull
  public final TextView alertsSummary;

  /**
   * Typed as BottomNavigationView. bind attaches no listener and selects no item, so any reaction
   * to its menu has to be set up on this field after binding.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton btnClearRecents;

  @NonNull
  public final MaterialButton btnNearbyBack;

  @NonNull
  public final MaterialButton btnPinClose;

  @NonNull
  public final MaterialButton btnPinDest;

  @NonNull
  public final MaterialButton btnPinOrigin;

  @NonNull
  public final MaterialButton btnPinSave;

  @NonNull
  public final MaterialButton btnPoiClose;

  @NonNull
  public final MaterialButton btnPoiOrigin;

  @NonNull
  public final MaterialButton btnPoiRoute;

  @NonNull
  public final MaterialButton btnPoiSave;

  @NonNull
  public final MaterialButton btnProfileLicenses;

  @NonNull
  public final MaterialButton btnProfileSettings;

  @NonNull
  public final MaterialButton btnProfileVoice;

  @NonNull
  public final MaterialButton btnReportAccident;

  @NonNull
  public final MaterialButton btnReportClosure;

  @NonNull
  public final MaterialButton btnReportHazard;

  @NonNull
  public final MaterialButton btnResetLearning;

  @NonNull
  public final MaterialButton btnResumeGo;

  @NonNull
  public final MaterialButton btnRideSetDestination;

  @NonNull
  public final MaterialButton btnRoadClose;

  @NonNull
  public final MaterialButton btnSearchArea;

  @NonNull
  public final MaterialButton btnShowOnMap;

  /**
   * Bound as a MaterialButton like the btn and tile fields. The view under R.id.chipHome must be a
   * MaterialButton or a subclass of it, or the lookup in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton chipHome;

  @NonNull
  public final MaterialButton chipWork;

  @NonNull
  public final TextView driveOrigin;

  @NonNull
  public final MaterialCardView drivingCard;

  @NonNull
  public final TextView drivingStats;

  @NonNull
  public final TextView drivingStyle;

  @NonNull
  public final LinearLayout fabColumn;

  @NonNull
  public final FloatingActionButton fabLayers;

  @NonNull
  public final FloatingActionButton fabLocate;

  @NonNull
  public final FloatingActionButton fabTraffic;

  @NonNull
  public final LinearLayout frequentContainer;

  @NonNull
  public final MaterialCardView gpsChip;

  @NonNull
  public final ImageView gpsChipIcon;

  @NonNull
  public final TextView gpsChipText;

  /**
   * Held as a plain View, so any view class placed under R.id.homeDragHandle satisfies bind. This
   * is the only field with no narrower type to check.
   */
  @NonNull
  public final View homeDragHandle;

  @NonNull
  public final NestedScrollView homeScroll;

  /**
   * bind adds no tabs and no listeners to this TabLayout, so it holds only the tabs the layout
   * itself declares.
   */
  @NonNull
  public final TabLayout homeTabs;

  @NonNull
  public final FrameLayout mapContainer;

  /**
   * The MapView from the org.maplibre.android library. The binding only finds and stores it and
   * calls none of its methods, lifecycle methods included.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final LinearLayout nearbyGrid;

  @NonNull
  public final TextView nearbyGridHeader;

  /**
   * bind sets neither an adapter nor a layout manager on this RecyclerView, so both must be
   * supplied elsewhere before it can lay out any items.
   */
  @NonNull
  public final RecyclerView nearbyResults;

  @NonNull
  public final TextView nearbyStatus;

  @NonNull
  public final LinearLayout panelHome;

  @NonNull
  public final LinearLayout panelMessage;

  /**
   * panelNearby and panelProfile are bound as NestedScrollView, while panelHome, panelMessage and
   * panelRide are LinearLayout. Code that handles all panels alike must therefore treat them
   * through a shared supertype such as View.
   */
  @NonNull
  public final NestedScrollView panelNearby;

  @NonNull
  public final NestedScrollView panelProfile;

  @NonNull
  public final LinearLayout panelRide;

  @NonNull
  public final MaterialCardView pinCard;

  @NonNull
  public final TextView pinTitle;

  @NonNull
  public final TextView poiAddress;

  @NonNull
  public final MaterialCardView poiCard;

  @NonNull
  public final TextView poiContact;

  @NonNull
  public final TextView poiHours;

  @NonNull
  public final TextView poiSubtitle;

  @NonNull
  public final TextView poiTitle;

  @NonNull
  public final LinearLayout recentContainer;

  @NonNull
  public final TextView recentEmpty;

  @NonNull
  public final MaterialCardView resumeCard;

  @NonNull
  public final TextView resumeDest;

  @NonNull
  public final MaterialCardView roadCard;

  @NonNull
  public final LinearLayout roadLaneStrip;

  @NonNull
  public final TextView roadSampleBadge;

  @NonNull
  public final TextView roadSpeed;

  @NonNull
  public final TextView roadSubtitle;

  @NonNull
  public final TextView roadTitle;

  @NonNull
  public final LinearLayout savedContainer;

  @NonNull
  public final TextView savedEmpty;

  @NonNull
  public final MaterialCardView searchPill;

  @NonNull
  public final LinearLayout sectionAlerts;

  @NonNull
  public final LinearLayout sectionFrequent;

  @NonNull
  public final LinearLayout sectionGo;

  @NonNull
  public final LinearLayout sectionNearby;

  @NonNull
  public final MaterialButton tileAtm;

  @NonNull
  public final MaterialButton tileCycle;

  @NonNull
  public final MaterialButton tileDrive;

  @NonNull
  public final MaterialButton tileFood;

  @NonNull
  public final MaterialButton tileFuel;

  @NonNull
  public final MaterialButton tileHotel;

  @NonNull
  public final MaterialButton tileNearby;

  @NonNull
  public final MaterialButton tileParking;

  @NonNull
  public final MaterialButton tileWalk;

  /**
   * Private, so bind is the only caller. The arguments are positional and many neighbours share a
   * type, such as runs of MaterialButton and TextView, so swapping two of the same type still
   * compiles and silently binds a view to the wrong field.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView accountBody, @NonNull MaterialCardView accountCard,
      @NonNull TextView accountTitle, @NonNull LinearLayout alertsContainer,
      @NonNull TextView alertsEmpty, @NonNull TextView alertsSummary,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialButton btnClearRecents,
      @NonNull MaterialButton btnNearbyBack, @NonNull MaterialButton btnPinClose,
      @NonNull MaterialButton btnPinDest, @NonNull MaterialButton btnPinOrigin,
      @NonNull MaterialButton btnPinSave, @NonNull MaterialButton btnPoiClose,
      @NonNull MaterialButton btnPoiOrigin, @NonNull MaterialButton btnPoiRoute,
      @NonNull MaterialButton btnPoiSave, @NonNull MaterialButton btnProfileLicenses,
      @NonNull MaterialButton btnProfileSettings, @NonNull MaterialButton btnProfileVoice,
      @NonNull MaterialButton btnReportAccident, @NonNull MaterialButton btnReportClosure,
      @NonNull MaterialButton btnReportHazard, @NonNull MaterialButton btnResetLearning,
      @NonNull MaterialButton btnResumeGo, @NonNull MaterialButton btnRideSetDestination,
      @NonNull MaterialButton btnRoadClose, @NonNull MaterialButton btnSearchArea,
      @NonNull MaterialButton btnShowOnMap, @NonNull MaterialButton chipHome,
      @NonNull MaterialButton chipWork, @NonNull TextView driveOrigin,
      @NonNull MaterialCardView drivingCard, @NonNull TextView drivingStats,
      @NonNull TextView drivingStyle, @NonNull LinearLayout fabColumn,
      @NonNull FloatingActionButton fabLayers, @NonNull FloatingActionButton fabLocate,
      @NonNull FloatingActionButton fabTraffic, @NonNull LinearLayout frequentContainer,
      @NonNull MaterialCardView gpsChip, @NonNull ImageView gpsChipIcon,
      @NonNull TextView gpsChipText, @NonNull View homeDragHandle,
      @NonNull NestedScrollView homeScroll, @NonNull TabLayout homeTabs,
      @NonNull FrameLayout mapContainer, @NonNull MapView mapView,
      @NonNull LinearLayout nearbyGrid, @NonNull TextView nearbyGridHeader,
      @NonNull RecyclerView nearbyResults, @NonNull TextView nearbyStatus,
      @NonNull LinearLayout panelHome, @NonNull LinearLayout panelMessage,
      @NonNull NestedScrollView panelNearby, @NonNull NestedScrollView panelProfile,
      @NonNull LinearLayout panelRide, @NonNull MaterialCardView pinCard,
      @NonNull TextView pinTitle, @NonNull TextView poiAddress,
      @NonNull MaterialCardView poiCard, @NonNull TextView poiContact,
      @NonNull TextView poiHours, @NonNull TextView poiSubtitle, @NonNull TextView poiTitle,
      @NonNull LinearLayout recentContainer, @NonNull TextView recentEmpty,
      @NonNull MaterialCardView resumeCard, @NonNull TextView resumeDest,
      @NonNull MaterialCardView roadCard, @NonNull LinearLayout roadLaneStrip,
      @NonNull TextView roadSampleBadge, @NonNull TextView roadSpeed,
      @NonNull TextView roadSubtitle, @NonNull TextView roadTitle,
      @NonNull LinearLayout savedContainer, @NonNull TextView savedEmpty,
      @NonNull MaterialCardView searchPill, @NonNull LinearLayout sectionAlerts,
      @NonNull LinearLayout sectionFrequent, @NonNull LinearLayout sectionGo,
      @NonNull LinearLayout sectionNearby, @NonNull MaterialButton tileAtm,
      @NonNull MaterialButton tileCycle, @NonNull MaterialButton tileDrive,
      @NonNull MaterialButton tileFood, @NonNull MaterialButton tileFuel,
      @NonNull MaterialButton tileHotel, @NonNull MaterialButton tileNearby,
      @NonNull MaterialButton tileParking, @NonNull MaterialButton tileWalk) {
    // Each assignment copies one argument into its same-named field without checking it. The
    // @NonNull contract on the fields rests entirely on bind having rejected nulls before this
    // call.
    this.rootView = rootView;
    this.accountBody = accountBody;
    this.accountCard = accountCard;
    this.accountTitle = accountTitle;
    this.alertsContainer = alertsContainer;
    this.alertsEmpty = alertsEmpty;
    this.alertsSummary = alertsSummary;
    this.bottomNav = bottomNav;
    this.btnClearRecents = btnClearRecents;
    this.btnNearbyBack = btnNearbyBack;
    this.btnPinClose = btnPinClose;
    this.btnPinDest = btnPinDest;
    this.btnPinOrigin = btnPinOrigin;
    this.btnPinSave = btnPinSave;
    this.btnPoiClose = btnPoiClose;
    this.btnPoiOrigin = btnPoiOrigin;
    this.btnPoiRoute = btnPoiRoute;
    this.btnPoiSave = btnPoiSave;
    this.btnProfileLicenses = btnProfileLicenses;
    this.btnProfileSettings = btnProfileSettings;
    this.btnProfileVoice = btnProfileVoice;
    this.btnReportAccident = btnReportAccident;
    this.btnReportClosure = btnReportClosure;
    this.btnReportHazard = btnReportHazard;
    this.btnResetLearning = btnResetLearning;
    this.btnResumeGo = btnResumeGo;
    this.btnRideSetDestination = btnRideSetDestination;
    this.btnRoadClose = btnRoadClose;
    this.btnSearchArea = btnSearchArea;
    this.btnShowOnMap = btnShowOnMap;
    this.chipHome = chipHome;
    this.chipWork = chipWork;
    this.driveOrigin = driveOrigin;
    this.drivingCard = drivingCard;
    this.drivingStats = drivingStats;
    this.drivingStyle = drivingStyle;
    this.fabColumn = fabColumn;
    this.fabLayers = fabLayers;
    this.fabLocate = fabLocate;
    this.fabTraffic = fabTraffic;
    this.frequentContainer = frequentContainer;
    this.gpsChip = gpsChip;
    this.gpsChipIcon = gpsChipIcon;
    this.gpsChipText = gpsChipText;
    this.homeDragHandle = homeDragHandle;
    this.homeScroll = homeScroll;
    this.homeTabs = homeTabs;
    this.mapContainer = mapContainer;
    this.mapView = mapView;
    this.nearbyGrid = nearbyGrid;
    this.nearbyGridHeader = nearbyGridHeader;
    this.nearbyResults = nearbyResults;
    this.nearbyStatus = nearbyStatus;
    this.panelHome = panelHome;
    this.panelMessage = panelMessage;
    this.panelNearby = panelNearby;
    this.panelProfile = panelProfile;
    this.panelRide = panelRide;
    this.pinCard = pinCard;
    this.pinTitle = pinTitle;
    this.poiAddress = poiAddress;
    this.poiCard = poiCard;
    this.poiContact = poiContact;
    this.poiHours = poiHours;
    this.poiSubtitle = poiSubtitle;
    this.poiTitle = poiTitle;
    this.recentContainer = recentContainer;
    this.recentEmpty = recentEmpty;
    this.resumeCard = resumeCard;
    this.resumeDest = resumeDest;
    this.roadCard = roadCard;
    this.roadLaneStrip = roadLaneStrip;
    this.roadSampleBadge = roadSampleBadge;
    this.roadSpeed = roadSpeed;
    this.roadSubtitle = roadSubtitle;
    this.roadTitle = roadTitle;
    this.savedContainer = savedContainer;
    this.savedEmpty = savedEmpty;
    this.searchPill = searchPill;
    this.sectionAlerts = sectionAlerts;
    this.sectionFrequent = sectionFrequent;
    this.sectionGo = sectionGo;
    this.sectionNearby = sectionNearby;
    this.tileAtm = tileAtm;
    this.tileCycle = tileCycle;
    this.tileDrive = tileDrive;
    this.tileFood = tileFood;
    this.tileFuel = tileFuel;
    this.tileHotel = tileHotel;
    this.tileNearby = tileNearby;
    this.tileParking = tileParking;
    // Adding a required view means extending the field list, this parameter list, these
    // assignments, a lookup block in bind and the constructor call there, all together. None of
    // these is derived from the others, and a mismatch in order shifts views between fields.
    this.tileWalk = tileWalk;
  }

  /**
   * Covariant override of ViewBinding.getRoot. Returning CoordinatorLayout instead of View lets
   * callers use coordinator methods without a cast. The result is the same object that was passed
   * to bind, not a copy or a wrapper.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attach. A null parent cannot
   * trigger the addView branch here. With no parent, LayoutInflater has nothing from which to
   * build layout params, so the root's width and height attributes do not become LayoutParams
   * until the view is added to a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then adds the root to parent itself only if asked. Setting
   * attachToParent to true requires a non-null parent, because parent.addView is called without a
   * null check and would throw NullPointerException before bind runs.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater.inflate return the layout's own root instead of parent,
    // which is the view bind has to receive. A non-null parent still supplies layout params for
    // that root even though nothing is attached here.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // The view is attached before bind runs. If bind then throws for a missing view, the root
      // stays attached to parent and no binding is returned.
      parent.addView(root);
    }
    // The missing-view check therefore covers the views created from R.layout.activity_main, and
    // the root given to bind is that layout's root rather than parent.
    return bind(root);
  }

  /**
   * Builds a binding over an existing tree whose root is a CoordinatorLayout and which contains
   * every required id beneath it. It fails with NullPointerException naming the first absent id,
   * or with ClassCastException when a found view or the root has the wrong class.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported after the block.
    int id;
    // The labeled block gives every check one shared exit: break jumps past the return to the
    // throw below. At that point id already holds the failing id, because each block assigns id
    // before searching. Control can leave the block only through a break, since its last statement
    // returns.
    missingId: {
      id = R.id.accountBody;
      // findChildViewById searches beneath rootView and yields null when no view there has this
      // id. The result goes into a TextView local, so Java's implicit cast makes a view of another
      // class under this id throw ClassCastException here instead of being reported as missing.
      // The same holds for every typed lookup below.
      TextView accountBody = ViewBindings.findChildViewById(rootView, id);
      if (accountBody == null) {
        break missingId;
      }

      // Checks run one at a time in this fixed order and stop at the first null, so when several
      // ids are absent only the earliest is reported. For example, if both accountCard and mapView
      // were missing, the exception names accountCard and mapView is never searched.
      id = R.id.accountCard;
      MaterialCardView accountCard = ViewBindings.findChildViewById(rootView, id);
      if (accountCard == null) {
        break missingId;
      }

      id = R.id.accountTitle;
      TextView accountTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountTitle == null) {
        break missingId;
      }

      id = R.id.alertsContainer;
      LinearLayout alertsContainer = ViewBindings.findChildViewById(rootView, id);
      if (alertsContainer == null) {
        break missingId;
      }

      id = R.id.alertsEmpty;
      TextView alertsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (alertsEmpty == null) {
        break missingId;
      }

      id = R.id.alertsSummary;
      TextView alertsSummary = ViewBindings.findChildViewById(rootView, id);
      if (alertsSummary == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnClearRecents;
      MaterialButton btnClearRecents = ViewBindings.findChildViewById(rootView, id);
      if (btnClearRecents == null) {
        break missingId;
      }

      id = R.id.btnNearbyBack;
      MaterialButton btnNearbyBack = ViewBindings.findChildViewById(rootView, id);
      if (btnNearbyBack == null) {
        break missingId;
      }

      id = R.id.btnPinClose;
      MaterialButton btnPinClose = ViewBindings.findChildViewById(rootView, id);
      if (btnPinClose == null) {
        break missingId;
      }

      id = R.id.btnPinDest;
      MaterialButton btnPinDest = ViewBindings.findChildViewById(rootView, id);
      if (btnPinDest == null) {
        break missingId;
      }

      id = R.id.btnPinOrigin;
      MaterialButton btnPinOrigin = ViewBindings.findChildViewById(rootView, id);
      if (btnPinOrigin == null) {
        break missingId;
      }

      id = R.id.btnPinSave;
      MaterialButton btnPinSave = ViewBindings.findChildViewById(rootView, id);
      if (btnPinSave == null) {
        break missingId;
      }

      id = R.id.btnPoiClose;
      MaterialButton btnPoiClose = ViewBindings.findChildViewById(rootView, id);
      if (btnPoiClose == null) {
        break missingId;
      }

      id = R.id.btnPoiOrigin;
      MaterialButton btnPoiOrigin = ViewBindings.findChildViewById(rootView, id);
      if (btnPoiOrigin == null) {
        break missingId;
      }

      id = R.id.btnPoiRoute;
      MaterialButton btnPoiRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnPoiRoute == null) {
        break missingId;
      }

      id = R.id.btnPoiSave;
      MaterialButton btnPoiSave = ViewBindings.findChildViewById(rootView, id);
      if (btnPoiSave == null) {
        break missingId;
      }

      id = R.id.btnProfileLicenses;
      MaterialButton btnProfileLicenses = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileLicenses == null) {
        break missingId;
      }

      id = R.id.btnProfileSettings;
      MaterialButton btnProfileSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileSettings == null) {
        break missingId;
      }

      id = R.id.btnProfileVoice;
      MaterialButton btnProfileVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileVoice == null) {
        break missingId;
      }

      id = R.id.btnReportAccident;
      MaterialButton btnReportAccident = ViewBindings.findChildViewById(rootView, id);
      if (btnReportAccident == null) {
        break missingId;
      }

      id = R.id.btnReportClosure;
      MaterialButton btnReportClosure = ViewBindings.findChildViewById(rootView, id);
      if (btnReportClosure == null) {
        break missingId;
      }

      id = R.id.btnReportHazard;
      MaterialButton btnReportHazard = ViewBindings.findChildViewById(rootView, id);
      if (btnReportHazard == null) {
        break missingId;
      }

      id = R.id.btnResetLearning;
      MaterialButton btnResetLearning = ViewBindings.findChildViewById(rootView, id);
      if (btnResetLearning == null) {
        break missingId;
      }

      id = R.id.btnResumeGo;
      MaterialButton btnResumeGo = ViewBindings.findChildViewById(rootView, id);
      if (btnResumeGo == null) {
        break missingId;
      }

      id = R.id.btnRideSetDestination;
      MaterialButton btnRideSetDestination = ViewBindings.findChildViewById(rootView, id);
      if (btnRideSetDestination == null) {
        break missingId;
      }

      id = R.id.btnRoadClose;
      MaterialButton btnRoadClose = ViewBindings.findChildViewById(rootView, id);
      if (btnRoadClose == null) {
        break missingId;
      }

      id = R.id.btnSearchArea;
      MaterialButton btnSearchArea = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchArea == null) {
        break missingId;
      }

      id = R.id.btnShowOnMap;
      MaterialButton btnShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowOnMap == null) {
        break missingId;
      }

      id = R.id.chipHome;
      MaterialButton chipHome = ViewBindings.findChildViewById(rootView, id);
      if (chipHome == null) {
        break missingId;
      }

      id = R.id.chipWork;
      MaterialButton chipWork = ViewBindings.findChildViewById(rootView, id);
      if (chipWork == null) {
        break missingId;
      }

      id = R.id.driveOrigin;
      TextView driveOrigin = ViewBindings.findChildViewById(rootView, id);
      if (driveOrigin == null) {
        break missingId;
      }

      id = R.id.drivingCard;
      MaterialCardView drivingCard = ViewBindings.findChildViewById(rootView, id);
      if (drivingCard == null) {
        break missingId;
      }

      id = R.id.drivingStats;
      TextView drivingStats = ViewBindings.findChildViewById(rootView, id);
      if (drivingStats == null) {
        break missingId;
      }

      id = R.id.drivingStyle;
      TextView drivingStyle = ViewBindings.findChildViewById(rootView, id);
      if (drivingStyle == null) {
        break missingId;
      }

      id = R.id.fabColumn;
      LinearLayout fabColumn = ViewBindings.findChildViewById(rootView, id);
      if (fabColumn == null) {
        break missingId;
      }

      id = R.id.fabLayers;
      FloatingActionButton fabLayers = ViewBindings.findChildViewById(rootView, id);
      if (fabLayers == null) {
        break missingId;
      }

      id = R.id.fabLocate;
      FloatingActionButton fabLocate = ViewBindings.findChildViewById(rootView, id);
      if (fabLocate == null) {
        break missingId;
      }

      id = R.id.fabTraffic;
      FloatingActionButton fabTraffic = ViewBindings.findChildViewById(rootView, id);
      if (fabTraffic == null) {
        break missingId;
      }

      id = R.id.frequentContainer;
      LinearLayout frequentContainer = ViewBindings.findChildViewById(rootView, id);
      if (frequentContainer == null) {
        break missingId;
      }

      id = R.id.gpsChip;
      MaterialCardView gpsChip = ViewBindings.findChildViewById(rootView, id);
      if (gpsChip == null) {
        break missingId;
      }

      id = R.id.gpsChipIcon;
      ImageView gpsChipIcon = ViewBindings.findChildViewById(rootView, id);
      if (gpsChipIcon == null) {
        break missingId;
      }

      id = R.id.gpsChipText;
      TextView gpsChipText = ViewBindings.findChildViewById(rootView, id);
      if (gpsChipText == null) {
        break missingId;
      }

      // The local is a plain View, so this lookup can fail only because the id is absent, never
      // because of the view's class.
      id = R.id.homeDragHandle;
      View homeDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (homeDragHandle == null) {
        break missingId;
      }

      id = R.id.homeScroll;
      NestedScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.homeTabs;
      TabLayout homeTabs = ViewBindings.findChildViewById(rootView, id);
      if (homeTabs == null) {
        break missingId;
      }

      id = R.id.mapContainer;
      FrameLayout mapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapContainer == null) {
        break missingId;
      }

      // Located like any other view. Finding the MapView here does not prepare it in any way,
      // since bind calls nothing on it.
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.nearbyGrid;
      LinearLayout nearbyGrid = ViewBindings.findChildViewById(rootView, id);
      if (nearbyGrid == null) {
        break missingId;
      }

      id = R.id.nearbyGridHeader;
      TextView nearbyGridHeader = ViewBindings.findChildViewById(rootView, id);
      if (nearbyGridHeader == null) {
        break missingId;
      }

      id = R.id.nearbyResults;
      RecyclerView nearbyResults = ViewBindings.findChildViewById(rootView, id);
      if (nearbyResults == null) {
        break missingId;
      }

      id = R.id.nearbyStatus;
      TextView nearbyStatus = ViewBindings.findChildViewById(rootView, id);
      if (nearbyStatus == null) {
        break missingId;
      }

      id = R.id.panelHome;
      LinearLayout panelHome = ViewBindings.findChildViewById(rootView, id);
      if (panelHome == null) {
        break missingId;
      }

      id = R.id.panelMessage;
      LinearLayout panelMessage = ViewBindings.findChildViewById(rootView, id);
      if (panelMessage == null) {
        break missingId;
      }

      id = R.id.panelNearby;
      NestedScrollView panelNearby = ViewBindings.findChildViewById(rootView, id);
      if (panelNearby == null) {
        break missingId;
      }

      id = R.id.panelProfile;
      NestedScrollView panelProfile = ViewBindings.findChildViewById(rootView, id);
      if (panelProfile == null) {
        break missingId;
      }

      id = R.id.panelRide;
      LinearLayout panelRide = ViewBindings.findChildViewById(rootView, id);
      if (panelRide == null) {
        break missingId;
      }

      id = R.id.pinCard;
      MaterialCardView pinCard = ViewBindings.findChildViewById(rootView, id);
      if (pinCard == null) {
        break missingId;
      }

      id = R.id.pinTitle;
      TextView pinTitle = ViewBindings.findChildViewById(rootView, id);
      if (pinTitle == null) {
        break missingId;
      }

      id = R.id.poiAddress;
      TextView poiAddress = ViewBindings.findChildViewById(rootView, id);
      if (poiAddress == null) {
        break missingId;
      }

      id = R.id.poiCard;
      MaterialCardView poiCard = ViewBindings.findChildViewById(rootView, id);
      if (poiCard == null) {
        break missingId;
      }

      id = R.id.poiContact;
      TextView poiContact = ViewBindings.findChildViewById(rootView, id);
      if (poiContact == null) {
        break missingId;
      }

      id = R.id.poiHours;
      TextView poiHours = ViewBindings.findChildViewById(rootView, id);
      if (poiHours == null) {
        break missingId;
      }

      id = R.id.poiSubtitle;
      TextView poiSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (poiSubtitle == null) {
        break missingId;
      }

      id = R.id.poiTitle;
      TextView poiTitle = ViewBindings.findChildViewById(rootView, id);
      if (poiTitle == null) {
        break missingId;
      }

      id = R.id.recentContainer;
      LinearLayout recentContainer = ViewBindings.findChildViewById(rootView, id);
      if (recentContainer == null) {
        break missingId;
      }

      id = R.id.recentEmpty;
      TextView recentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recentEmpty == null) {
        break missingId;
      }

      id = R.id.resumeCard;
      MaterialCardView resumeCard = ViewBindings.findChildViewById(rootView, id);
      if (resumeCard == null) {
        break missingId;
      }

      id = R.id.resumeDest;
      TextView resumeDest = ViewBindings.findChildViewById(rootView, id);
      if (resumeDest == null) {
        break missingId;
      }

      id = R.id.roadCard;
      MaterialCardView roadCard = ViewBindings.findChildViewById(rootView, id);
      if (roadCard == null) {
        break missingId;
      }

      id = R.id.roadLaneStrip;
      LinearLayout roadLaneStrip = ViewBindings.findChildViewById(rootView, id);
      if (roadLaneStrip == null) {
        break missingId;
      }

      id = R.id.roadSampleBadge;
      TextView roadSampleBadge = ViewBindings.findChildViewById(rootView, id);
      if (roadSampleBadge == null) {
        break missingId;
      }

      id = R.id.roadSpeed;
      TextView roadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (roadSpeed == null) {
        break missingId;
      }

      id = R.id.roadSubtitle;
      TextView roadSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (roadSubtitle == null) {
        break missingId;
      }

      id = R.id.roadTitle;
      TextView roadTitle = ViewBindings.findChildViewById(rootView, id);
      if (roadTitle == null) {
        break missingId;
      }

      id = R.id.savedContainer;
      LinearLayout savedContainer = ViewBindings.findChildViewById(rootView, id);
      if (savedContainer == null) {
        break missingId;
      }

      id = R.id.savedEmpty;
      TextView savedEmpty = ViewBindings.findChildViewById(rootView, id);
      if (savedEmpty == null) {
        break missingId;
      }

      id = R.id.searchPill;
      MaterialCardView searchPill = ViewBindings.findChildViewById(rootView, id);
      if (searchPill == null) {
        break missingId;
      }

      id = R.id.sectionAlerts;
      LinearLayout sectionAlerts = ViewBindings.findChildViewById(rootView, id);
      if (sectionAlerts == null) {
        break missingId;
      }

      id = R.id.sectionFrequent;
      LinearLayout sectionFrequent = ViewBindings.findChildViewById(rootView, id);
      if (sectionFrequent == null) {
        break missingId;
      }

      id = R.id.sectionGo;
      LinearLayout sectionGo = ViewBindings.findChildViewById(rootView, id);
      if (sectionGo == null) {
        break missingId;
      }

      id = R.id.sectionNearby;
      LinearLayout sectionNearby = ViewBindings.findChildViewById(rootView, id);
      if (sectionNearby == null) {
        break missingId;
      }

      id = R.id.tileAtm;
      MaterialButton tileAtm = ViewBindings.findChildViewById(rootView, id);
      if (tileAtm == null) {
        break missingId;
      }

      id = R.id.tileCycle;
      MaterialButton tileCycle = ViewBindings.findChildViewById(rootView, id);
      if (tileCycle == null) {
        break missingId;
      }

      id = R.id.tileDrive;
      MaterialButton tileDrive = ViewBindings.findChildViewById(rootView, id);
      if (tileDrive == null) {
        break missingId;
      }

      id = R.id.tileFood;
      MaterialButton tileFood = ViewBindings.findChildViewById(rootView, id);
      if (tileFood == null) {
        break missingId;
      }

      id = R.id.tileFuel;
      MaterialButton tileFuel = ViewBindings.findChildViewById(rootView, id);
      if (tileFuel == null) {
        break missingId;
      }

      id = R.id.tileHotel;
      MaterialButton tileHotel = ViewBindings.findChildViewById(rootView, id);
      if (tileHotel == null) {
        break missingId;
      }

      id = R.id.tileNearby;
      MaterialButton tileNearby = ViewBindings.findChildViewById(rootView, id);
      if (tileNearby == null) {
        break missingId;
      }

      id = R.id.tileParking;
      MaterialButton tileParking = ViewBindings.findChildViewById(rootView, id);
      if (tileParking == null) {
        break missingId;
      }

      // Last check. Passing it means every local above is non-null, which is what lets the
      // constructor's @NonNull parameters be filled below.
      id = R.id.tileWalk;
      MaterialButton tileWalk = ViewBindings.findChildViewById(rootView, id);
      if (tileWalk == null) {
        break missingId;
      }

      // The root is cast only here, after all child lookups. A tree with the right children but a
      // root that is not a CoordinatorLayout runs every search before it fails with
      // ClassCastException.
      return new ActivityMainBinding((CoordinatorLayout) rootView, accountBody, accountCard,
          accountTitle, alertsContainer, alertsEmpty, alertsSummary, bottomNav, btnClearRecents,
          btnNearbyBack, btnPinClose, btnPinDest, btnPinOrigin, btnPinSave, btnPoiClose,
          btnPoiOrigin, btnPoiRoute, btnPoiSave, btnProfileLicenses, btnProfileSettings,
          btnProfileVoice, btnReportAccident, btnReportClosure, btnReportHazard,
          btnResetLearning, btnResumeGo, btnRideSetDestination, btnRoadClose, btnSearchArea,
          btnShowOnMap, chipHome, chipWork, driveOrigin, drivingCard, drivingStats, drivingStyle,
          fabColumn, fabLayers, fabLocate, fabTraffic, frequentContainer, gpsChip, gpsChipIcon,
          gpsChipText, homeDragHandle, homeScroll, homeTabs, mapContainer, mapView, nearbyGrid,
          nearbyGridHeader, nearbyResults, nearbyStatus, panelHome, panelMessage, panelNearby,
          panelProfile, panelRide, pinCard, pinTitle, poiAddress, poiCard, poiContact, poiHours,
          poiSubtitle, poiTitle, recentContainer, recentEmpty, resumeCard, resumeDest, roadCard,
          roadLaneStrip, roadSampleBadge, roadSpeed, roadSubtitle, roadTitle, savedContainer,
          savedEmpty, searchPill, sectionAlerts, sectionFrequent, sectionGo, sectionNearby, tileAtm,
          tileCycle, tileDrive, tileFood, tileFuel, tileHotel, tileNearby, tileParking, tileWalk);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, so the message names the view as declared in resources rather than
    // by its number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying that name; for example, an absent mapView gives a
    // message ending in id/mapView. On this path no binding is built or returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
