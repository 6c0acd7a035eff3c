/*
 * Binds the activity_settings layout: inflate builds the tree and passes its root to bind, which
 * looks up three child views by id and wraps them, together with the root, in final fields. The
 * root must be a ScrollView, and a missing child stops binding with a NullPointerException naming
 * its resource.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.prilalio.nav.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSettingsLicenses;

  @NonNull
  public final RadioGroup languageGroup;

  @NonNull
  public final TextView settingsAbout;

  /**
   * Private, so instances come only from bind, after all three views were found.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnSettingsLicenses, @NonNull RadioGroup languageGroup,
      @NonNull TextView settingsAbout) {
    this.rootView = rootView;
    this.btnSettingsLicenses = btnSettingsLicenses;
    this.languageGroup = languageGroup;
    this.settingsAbout = settingsAbout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without being attached here, so the inflated root comes back;
    // attaching is done by hand, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Checks run btnSettingsLicenses, then languageGroup, then settingsAbout; e.g. with
    // languageGroup absent, id stays R.id.languageGroup and settingsAbout is never searched for.
    missingId: {
      id = R.id.btnSettingsLicenses;
      MaterialButton btnSettingsLicenses = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsLicenses == null) {
        break missingId;
      }

      id = R.id.languageGroup;
      RadioGroup languageGroup = ViewBindings.findChildViewById(rootView, id);
      if (languageGroup == null) {
        break missingId;
      }

      id = R.id.settingsAbout;
      TextView settingsAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingsAbout == null) {
        break missingId;
      }

      // The ScrollView cast comes after the lookups, so a wrong root type shows up as a
      // ClassCastException only when every child exists.
      return new ActivitySettingsBinding((ScrollView) rootView, btnSettingsLicenses, languageGroup,
          settingsAbout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
