/*
 * Turns the activity_reading_log layout into typed references: inflate builds the tree, and bind
 * looks up five required children under the LinearLayout root, namely a RecyclerView, a
 * MaterialToolbar and three TextViews. The binding is built only when all five are found;
 * otherwise bind throws a NullPointerException naming the first missing id.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.zentano.shuhe.R;

public final class ActivityReadingLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the RecyclerView itself is bound; no adapter or layout manager is set by any code here.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final TextView txtSessions;

  @NonNull
  public final TextView txtSummary;

  private ActivityReadingLogBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView list,
      @NonNull MaterialToolbar toolbar, @NonNull TextView txtEmpty, @NonNull TextView txtSessions,
      @NonNull TextView txtSummary) {
    this.rootView = rootView;
    this.list = list;
    this.toolbar = toolbar;
    this.txtEmpty = txtEmpty;
    this.txtSessions = txtSessions;
    this.txtSummary = txtSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReadingLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so root layout params from the XML are dropped and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReadingLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only; the addView below does the attaching, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_reading_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReadingLogBinding bind(@NonNull View rootView) {
    // Looks up each required child; leaves the block with the id of the first missing one.
    int id;
    // Checked in the order list, toolbar, txtEmpty, txtSessions, txtSummary; with txtEmpty and
    // txtSummary both missing, the break happens at txtEmpty and the message names it.
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtEmpty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      id = R.id.txtSessions;
      TextView txtSessions = ViewBindings.findChildViewById(rootView, id);
      if (txtSessions == null) {
        break missingId;
      }

      id = R.id.txtSummary;
      TextView txtSummary = ViewBindings.findChildViewById(rootView, id);
      if (txtSummary == null) {
        break missingId;
      }

      // The root cast comes after every lookup, so a root that is not a LinearLayout throws
      // ClassCastException only when all five children exist.
      return new ActivityReadingLogBinding((LinearLayout) rootView, list, toolbar, txtEmpty,
          txtSessions, txtSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
