/*
 * Binds the item_color_swatch layout, a LinearLayout root holding one required TextView, to a
 * final field; inflate hands the inflated root to bind, which checks that single child before
 * building the object.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class ItemColorSwatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView swatch;

  private ItemColorSwatchBinding(@NonNull LinearLayout rootView, @NonNull TextView swatch) {
    this.rootView = rootView;
    this.swatch = swatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemColorSwatchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemColorSwatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_color_swatch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemColorSwatchBinding bind(@NonNull View rootView) {
    // With only one lookup there is nothing to break out of, so the error is thrown inline;
    // getResourceName makes the message show the id's resource name rather than its number.
    int id = R.id.swatch;
    TextView swatch = ViewBindings.findChildViewById(rootView, id);
    if (swatch == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a LinearLayout fails here with a ClassCastException, after the child
    // check has passed.
    return new ItemColorSwatchBinding((LinearLayout) rootView, swatch);
  }
}
