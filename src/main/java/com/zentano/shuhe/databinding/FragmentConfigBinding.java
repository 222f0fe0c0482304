/*
 * Gives typed access to the views of the configuration fragment layout: a LinearLayout root with
 * five LinearLayout rows and five TextViews. Both inflate methods end in bind, which looks up all
 * ten ids in order and either builds the binding or throws for the first one that is absent. The
 * constructor is private and is reached only after every lookup succeeded.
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

public final class FragmentConfigBinding implements ViewBinding {
  /**
   * The view handed to bind and returned by getRoot; it must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowAbout;

  @NonNull
  public final LinearLayout rowLibrary;

  @NonNull
  public final LinearLayout rowLibrarySync;

  @NonNull
  public final LinearLayout rowLog;

  @NonNull
  public final LinearLayout rowTypography;

  @NonNull
  public final TextView statBooks;

  @NonNull
  public final TextView statHighlights;

  @NonNull
  public final TextView statMinutes;

  @NonNull
  public final TextView trailingAbout;

  @NonNull
  public final TextView trailingLibrarySync;

  /**
   * Only bind calls this, after each of the ten lookups returned a view.
   */
  private FragmentConfigBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowAbout,
      @NonNull LinearLayout rowLibrary, @NonNull LinearLayout rowLibrarySync,
      @NonNull LinearLayout rowLog, @NonNull LinearLayout rowTypography,
      @NonNull TextView statBooks, @NonNull TextView statHighlights, @NonNull TextView statMinutes,
      @NonNull TextView trailingAbout, @NonNull TextView trailingLibrarySync) {
    this.rootView = rootView;
    this.rowAbout = rowAbout;
    this.rowLibrary = rowLibrary;
    this.rowLibrarySync = rowLibrarySync;
    this.rowLog = rowLog;
    this.rowTypography = rowTypography;
    this.statBooks = statBooks;
    this.statHighlights = statHighlights;
    this.statMinutes = statMinutes;
    this.trailingAbout = trailingAbout;
    this.trailingLibrarySync = trailingLibrarySync;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the root unattached and without layout params from a
   * container.
   */
  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so parent only shapes the root's layout params here and
    // the attach happens explicitly below.
    View root = inflater.inflate(R.layout.fragment_config, parent, false);
    // A null parent with attachToParent true fails here, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before every search, so breaking out of this block leaves it holding the id
    // that was not found; for example, if rowAbout through rowLog are found but rowTypography is
    // not, the message names rowTypography and the stat and trailing views are never searched.
    missingId: {
      id = R.id.rowAbout;
      LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.rowLibrary;
      LinearLayout rowLibrary = ViewBindings.findChildViewById(rootView, id);
      if (rowLibrary == null) {
        break missingId;
      }

      id = R.id.rowLibrarySync;
      LinearLayout rowLibrarySync = ViewBindings.findChildViewById(rootView, id);
      if (rowLibrarySync == null) {
        break missingId;
      }

      id = R.id.rowLog;
      LinearLayout rowLog = ViewBindings.findChildViewById(rootView, id);
      if (rowLog == null) {
        break missingId;
      }

      id = R.id.rowTypography;
      LinearLayout rowTypography = ViewBindings.findChildViewById(rootView, id);
      if (rowTypography == null) {
        break missingId;
      }

      id = R.id.statBooks;
      TextView statBooks = ViewBindings.findChildViewById(rootView, id);
      if (statBooks == null) {
        break missingId;
      }

      id = R.id.statHighlights;
      TextView statHighlights = ViewBindings.findChildViewById(rootView, id);
      if (statHighlights == null) {
        break missingId;
      }

      id = R.id.statMinutes;
      TextView statMinutes = ViewBindings.findChildViewById(rootView, id);
      if (statMinutes == null) {
        break missingId;
      }

      id = R.id.trailingAbout;
      TextView trailingAbout = ViewBindings.findChildViewById(rootView, id);
      if (trailingAbout == null) {
        break missingId;
      }

      id = R.id.trailingLibrarySync;
      TextView trailingLibrarySync = ViewBindings.findChildViewById(rootView, id);
      if (trailingLibrarySync == null) {
        break missingId;
      }

      // The root is cast only after all ten lookups succeed, so a root of another type throws
      // ClassCastException here rather than a missing-view error.
      return new FragmentConfigBinding((LinearLayout) rootView, rowAbout, rowLibrary, rowLibrarySync,
          rowLog, rowTypography, statBooks, statHighlights, statMinutes, trailingAbout,
          trailingLibrarySync);
    }
    // getResourceName converts the failing numeric id into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
