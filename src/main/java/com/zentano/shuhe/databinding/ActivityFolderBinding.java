/*
 * Turns the activity_folder layout into typed view references. inflate builds the tree from that
 * layout and hands its root to bind, which looks up eight required children by id and calls the
 * private constructor only once every one is found. Callers reach the LinearLayout root through
 * getRoot and the children through public final fields fixed when bind returns. A missing child
 * stops construction with a NullPointerException naming the first absent id.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.zentano.shuhe.R;

public final class ActivityFolderBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts the view it receives to LinearLayout, so the layout's root must
   * be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView btnScanAll;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerView folderList;

  @NonNull
  public final ProgressBar scanBar;

  @NonNull
  public final TextView scanLabel;

  @NonNull
  public final LinearLayout scanPanel;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so every instance comes from bind after all eight lookups succeed, which is what lets
   * each field be marked non-null.
   */
  private ActivityFolderBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull TextView btnScanAll, @NonNull LinearLayout emptyView,
      @NonNull RecyclerView folderList, @NonNull ProgressBar scanBar,
      @NonNull TextView scanLabel, @NonNull LinearLayout scanPanel,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnScanAll = btnScanAll;
    this.emptyView = emptyView;
    this.folderList = folderList;
    this.scanBar = scanBar;
    this.scanLabel = scanLabel;
    this.scanPanel = scanPanel;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: parent only supplies layout params, and the
    // addView below does the attaching, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFolderBinding bind(@NonNull View rootView) {
    // Looks up each required child; leaves the block with the id of the first missing one.
    int id;
    // The check order fixes which id is reported: if scanBar and toolbar are both absent, id still
    // holds R.id.scanBar when the break runs, so toolbar is never searched and the message names
    // scanBar.
    missingId: {
      id = R.id.btnAdd;
      // The declared type must match the view's class in the layout; otherwise this assignment
      // throws ClassCastException instead of the missing-view error.
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnScanAll;
      TextView btnScanAll = ViewBindings.findChildViewById(rootView, id);
      if (btnScanAll == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.folderList;
      RecyclerView folderList = ViewBindings.findChildViewById(rootView, id);
      if (folderList == null) {
        break missingId;
      }

      id = R.id.scanBar;
      ProgressBar scanBar = ViewBindings.findChildViewById(rootView, id);
      if (scanBar == null) {
        break missingId;
      }

      id = R.id.scanLabel;
      TextView scanLabel = ViewBindings.findChildViewById(rootView, id);
      if (scanLabel == null) {
        break missingId;
      }

      id = R.id.scanPanel;
      LinearLayout scanPanel = ViewBindings.findChildViewById(rootView, id);
      if (scanPanel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityFolderBinding((LinearLayout) rootView, btnAdd, btnScanAll, emptyView,
          folderList, scanBar, scanLabel, scanPanel, toolbar);
    }
    // Reached only through a break; getResourceName maps the stored id to a name of the form
    // package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
