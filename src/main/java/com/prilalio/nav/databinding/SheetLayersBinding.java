/*
 * Gives typed access to the views of the layers sheet layout: the day, night and system mode
 * buttons, the voice settings button, the map type toggle group and four switches. A caller gets
 * an instance from inflate, which builds the layout and passes its root to bind, or calls bind
 * directly on a view that is already inflated. bind looks up every required view by id and throws
 * on the first one it cannot find. As a result, every binding that is returned holds only non-null
 * views.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.prilalio.nav.R;

/**
 * Each reference is final and set once by the private constructor, so instances come only from
 * bind.
 */
public final class SheetLayersBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the given view to LinearLayout,
   * so a root of any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnModeDay;

  @NonNull
  public final MaterialButton btnModeNight;

  @NonNull
  public final MaterialButton btnModeSystem;

  @NonNull
  public final MaterialButton btnVoiceSettings;

  @NonNull
  public final MaterialButtonToggleGroup mapTypeGroup;

  @NonNull
  public final MaterialSwitch switch3d;

  @NonNull
  public final MaterialSwitch switchLayersLabels;

  @NonNull
  public final MaterialSwitch switchLayersNearby;

  @NonNull
  public final MaterialSwitch switchLayersTraffic;

  private SheetLayersBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnModeDay,
      @NonNull MaterialButton btnModeNight, @NonNull MaterialButton btnModeSystem,
      @NonNull MaterialButton btnVoiceSettings, @NonNull MaterialButtonToggleGroup mapTypeGroup,
      @NonNull MaterialSwitch switch3d, @NonNull MaterialSwitch switchLayersLabels,
      @NonNull MaterialSwitch switchLayersNearby, @NonNull MaterialSwitch switchLayersTraffic) {
    this.rootView = rootView;
    this.btnModeDay = btnModeDay;
    this.btnModeNight = btnModeNight;
    this.btnModeSystem = btnModeSystem;
    this.btnVoiceSettings = btnVoiceSettings;
    this.mapTypeGroup = mapTypeGroup;
    this.switch3d = switch3d;
    this.switchLayersLabels = switchLayersLabels;
    this.switchLayersNearby = switchLayersNearby;
    this.switchLayersTraffic = switchLayersTraffic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetLayersBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetLayersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the inflated root itself, not the parent;
    // attaching, when asked for, is done separately by addView on the next line.
    View root = inflater.inflate(R.layout.sheet_layers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetLayersBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // id is reassigned before each lookup so that a break leaves it holding the id that was not
    // found. Lookups run in this fixed order, so if several views are missing only the first in
    // this order is reported.
    missingId: {
      id = R.id.btnModeDay;
      MaterialButton btnModeDay = ViewBindings.findChildViewById(rootView, id);
      if (btnModeDay == null) {
        break missingId;
      }

      id = R.id.btnModeNight;
      MaterialButton btnModeNight = ViewBindings.findChildViewById(rootView, id);
      if (btnModeNight == null) {
        break missingId;
      }

      id = R.id.btnModeSystem;
      MaterialButton btnModeSystem = ViewBindings.findChildViewById(rootView, id);
      if (btnModeSystem == null) {
        break missingId;
      }

      id = R.id.btnVoiceSettings;
      MaterialButton btnVoiceSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSettings == null) {
        break missingId;
      }

      id = R.id.mapTypeGroup;
      MaterialButtonToggleGroup mapTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (mapTypeGroup == null) {
        break missingId;
      }

      id = R.id.switch3d;
      MaterialSwitch switch3d = ViewBindings.findChildViewById(rootView, id);
      if (switch3d == null) {
        break missingId;
      }

      id = R.id.switchLayersLabels;
      MaterialSwitch switchLayersLabels = ViewBindings.findChildViewById(rootView, id);
      if (switchLayersLabels == null) {
        break missingId;
      }

      id = R.id.switchLayersNearby;
      MaterialSwitch switchLayersNearby = ViewBindings.findChildViewById(rootView, id);
      if (switchLayersNearby == null) {
        break missingId;
      }

      id = R.id.switchLayersTraffic;
      MaterialSwitch switchLayersTraffic = ViewBindings.findChildViewById(rootView, id);
      if (switchLayersTraffic == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view.
      return new SheetLayersBinding((LinearLayout) rootView, btnModeDay, btnModeNight,
          btnModeSystem, btnVoiceSettings, mapTypeGroup, switch3d, switchLayersLabels,
          switchLayersNearby, switchLayersTraffic);
    }
    // Turns the numeric id into a readable name for the message, for example a name of the form
    // package:id/btnModeDay when the day button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
