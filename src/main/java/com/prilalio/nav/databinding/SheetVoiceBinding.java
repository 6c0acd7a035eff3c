/*
 * Gives typed access to the views of the voice settings sheet layout: a test button, three
 * dropdown inputs for engine, language and voice with their enclosing TextInputLayouts, a rate
 * slider, a follow-system switch and a note text. An instance comes from inflate, which inflates
 * the layout and then delegates to bind, or from bind on an existing view tree. bind checks the
 * ten child views one by one and throws NullPointerException on the first absent one. Because of
 * that check, callers can use the public fields without null checks.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.prilalio.nav.R;

/**
 * Created only through bind; the private constructor just stores the views bind already found.
 */
public final class SheetVoiceBinding implements ViewBinding {
  /**
   * Root returned by getRoot; it must be a LinearLayout, because bind casts the root view to that
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnTestVoice;

  /**
   * Each dropdown input and its TextInputLayout are separate fields, and each one is looked up on
   * its own by id.
   */
  @NonNull
  public final MaterialAutoCompleteTextView engineInput;

  @NonNull
  public final TextInputLayout engineLayout;

  @NonNull
  public final MaterialAutoCompleteTextView languageInput;

  @NonNull
  public final TextInputLayout languageLayout;

  @NonNull
  public final Slider rateSlider;

  @NonNull
  public final MaterialSwitch switchFollowSystem;

  @NonNull
  public final TextView tvVoiceNote;

  @NonNull
  public final MaterialAutoCompleteTextView voiceInput;

  @NonNull
  public final TextInputLayout voiceLayout;

  private SheetVoiceBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnTestVoice,
      @NonNull MaterialAutoCompleteTextView engineInput, @NonNull TextInputLayout engineLayout,
      @NonNull MaterialAutoCompleteTextView languageInput, @NonNull TextInputLayout languageLayout,
      @NonNull Slider rateSlider, @NonNull MaterialSwitch switchFollowSystem,
      @NonNull TextView tvVoiceNote, @NonNull MaterialAutoCompleteTextView voiceInput,
      @NonNull TextInputLayout voiceLayout) {
    this.rootView = rootView;
    this.btnTestVoice = btnTestVoice;
    this.engineInput = engineInput;
    this.engineLayout = engineLayout;
    this.languageInput = languageInput;
    this.languageLayout = languageLayout;
    this.rateSlider = rateSlider;
    this.switchFollowSystem = switchFollowSystem;
    this.tvVoiceNote = tvVoiceNote;
    this.voiceInput = voiceInput;
    this.voiceLayout = voiceLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching, so the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because with true it would return the parent instead
    // of the new root. When attachToParent is set, addView does the attaching after inflation.
    View root = inflater.inflate(R.layout.sheet_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetVoiceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // The labeled block acts as an early exit: any failed lookup breaks out with id still set to
    // the view that was missing.
    missingId: {
      id = R.id.btnTestVoice;
      MaterialButton btnTestVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnTestVoice == null) {
        break missingId;
      }

      id = R.id.engineInput;
      MaterialAutoCompleteTextView engineInput = ViewBindings.findChildViewById(rootView, id);
      if (engineInput == null) {
        break missingId;
      }

      id = R.id.engineLayout;
      TextInputLayout engineLayout = ViewBindings.findChildViewById(rootView, id);
      if (engineLayout == null) {
        break missingId;
      }

      id = R.id.languageInput;
      MaterialAutoCompleteTextView languageInput = ViewBindings.findChildViewById(rootView, id);
      if (languageInput == null) {
        break missingId;
      }

      id = R.id.languageLayout;
      TextInputLayout languageLayout = ViewBindings.findChildViewById(rootView, id);
      if (languageLayout == null) {
        break missingId;
      }

      id = R.id.rateSlider;
      Slider rateSlider = ViewBindings.findChildViewById(rootView, id);
      if (rateSlider == null) {
        break missingId;
      }

      id = R.id.switchFollowSystem;
      MaterialSwitch switchFollowSystem = ViewBindings.findChildViewById(rootView, id);
      if (switchFollowSystem == null) {
        break missingId;
      }

      // The note is bound as a plain TextView, not a Material type.
      id = R.id.tvVoiceNote;
      TextView tvVoiceNote = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceNote == null) {
        break missingId;
      }

      id = R.id.voiceInput;
      MaterialAutoCompleteTextView voiceInput = ViewBindings.findChildViewById(rootView, id);
      if (voiceInput == null) {
        break missingId;
      }

      id = R.id.voiceLayout;
      TextInputLayout voiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceLayout == null) {
        break missingId;
      }

      // Runs only after all ten lookups succeed; a root that is not a LinearLayout fails this cast
      // with ClassCastException.
      return new SheetVoiceBinding((LinearLayout) rootView, btnTestVoice, engineInput, engineLayout,
          languageInput, languageLayout, rateSlider, switchFollowSystem, tvVoiceNote, voiceInput,
          voiceLayout);
    }
    // Looks up the resource name of the missing id so that the exception names the view rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
