/*
 * Wraps the item_category layout, whose root is itself a MaterialButton, so binding needs no child
 * lookups and the object holds only that root.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.prilalio.nav.R;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private ItemCategoryBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // Explicit null check despite @NonNull, because the annotation is not enforced at run time;
    // without it a null root would pass the cast and yield a binding holding null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any non-null view that is not a MaterialButton fails here with a ClassCastException.
    return new ItemCategoryBinding((MaterialButton) rootView);
  }
}
