/*
 * Binds the item_color_menu_row layout, a LinearLayout root with three required children, to final
 * fields. inflate produces the root and hands it to bind, which finds each child by id and either
 * builds the object or throws, naming the first missing id.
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

public final class ItemColorMenuRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView check;

  /**
   * Typed as a plain View, so a view of any class carrying this id passes the lookup, and no cast
   * to a subclass can fail for it.
   */
  @NonNull
  public final View colorDot;

  @NonNull
  public final TextView label;

  private ItemColorMenuRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView check,
      @NonNull View colorDot, @NonNull TextView label) {
    this.rootView = rootView;
    this.check = check;
    this.colorDot = colorDot;
    this.label = label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemColorMenuRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemColorMenuRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the row itself; the parent only supplies
    // layout params, and addView below attaches the row when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_color_menu_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemColorMenuRowBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // check is tried first, so a row missing both check and label reports only check.
    missingId: {
      id = R.id.check;
      ImageView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.colorDot;
      View colorDot = ViewBindings.findChildViewById(rootView, id);
      if (colorDot == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new ItemColorMenuRowBinding((LinearLayout) rootView, check, colorDot, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
