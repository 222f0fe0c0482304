/*
 * Binds the item_folder layout, a LinearLayout root with four required children, to final fields.
 * Either inflate overload inflates the layout without attaching it, adds it to the parent if
 * asked, and passes the root to bind. bind looks up each id in order and either builds the object
 * or throws, naming the first missing one.
 */
package com.zentano.shuhe.databinding;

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

import com.zentano.shuhe.R;

public final class ItemFolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnRemove;

  @NonNull
  public final ImageView btnScan;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView name;

  /**
   * Private so that only bind can create instances, and only after all four lookups have
   * succeeded.
   */
  private ItemFolderBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnRemove,
      @NonNull ImageView btnScan, @NonNull TextView meta, @NonNull TextView name) {
    this.rootView = rootView;
    this.btnRemove = btnRemove;
    this.btnScan = btnScan;
    this.meta = meta;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The order decides what is reported: with btnRemove present but btnScan and name both
      // absent, the break happens at btnScan, and only that id is named.
      id = R.id.btnRemove;
      ImageView btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.btnScan;
      ImageView btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Reached only when no lookup broke out; the cast fails with a ClassCastException if the
      // root is not a LinearLayout.
      return new ItemFolderBinding((LinearLayout) rootView, btnRemove, btnScan, meta, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
