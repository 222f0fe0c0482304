/*
 * Holds the views of one settings disclosure row: inflating the layout, or binding an existing
 * root, looks up the indicator and label children by id and keeps them with the root. Every path
 * ends in bind, which either returns a complete binding or throws naming the first child it could
 * not find.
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

/**
 * Binds one view_settings_disclosure row: a label and an expand indicator. The root is the
 * clickable row.
 */
public final class ViewSettingsDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView indicator;

  @NonNull
  public final TextView label;

  private ViewSettingsDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView indicator, @NonNull TextView label) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.label = label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSettingsDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSettingsDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached and, when asked, added by hand afterwards, so bind
    // always receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.view_settings_disclosure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSettingsDisclosureBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when a lookup fails it still holds that child's id and the
    // exception names the view that was missing.
    int id;
    missingId: {
      id = R.id.indicator;
      ImageView indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of any other type throws ClassCastException
      // here.
      return new ViewSettingsDisclosureBinding((LinearLayout) rootView, indicator, label);
    }
    // Reached only by breaking out of the block above; the resource name is looked up from the id
    // of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
