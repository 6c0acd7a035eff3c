/*
 * Binds the item_row layout: a LinearLayout root holding an ImageView and three TextViews, which
 * bind finds by id and hands to the private constructor. A missing child ends binding with a
 * NullPointerException naming that child's resource. A root that is not a LinearLayout fails with
 * a ClassCastException once all four children are found.
 */
package com.prilalio.nav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilalio.nav.R;

public final class ItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView rowIcon;

  @NonNull
  public final TextView rowSubtitle;

  @NonNull
  public final TextView rowTitle;

  @NonNull
  public final TextView rowTrailing;

  /**
   * Parameters after rootView follow the field order, and the return in bind matches it; the three
   * TextView parameters are interchangeable to the compiler, so misordering them would silently
   * bind the wrong text fields.
   */
  private ItemRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView rowIcon,
      @NonNull TextView rowSubtitle, @NonNull TextView rowTitle, @NonNull TextView rowTrailing) {
    this.rootView = rootView;
    this.rowIcon = rowIcon;
    this.rowSubtitle = rowSubtitle;
    this.rowTitle = rowTitle;
    this.rowTrailing = rowTrailing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates against parent without attaching, so the row root itself comes back for bind; with
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // For example, if only rowTrailing is absent, the first three lookups succeed, id is
    // R.id.rowTrailing at the break, and the message names it.
    missingId: {
      id = R.id.rowIcon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.rowSubtitle;
      TextView rowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rowSubtitle == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      id = R.id.rowTrailing;
      TextView rowTrailing = ViewBindings.findChildViewById(rootView, id);
      if (rowTrailing == null) {
        break missingId;
      }

      return new ItemRowBinding((LinearLayout) rootView, rowIcon, rowSubtitle, rowTitle,
          rowTrailing);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
