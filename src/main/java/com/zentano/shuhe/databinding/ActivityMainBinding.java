/*
 * Turns the activity_main layout into typed references: bind finds two required children under the
 * LinearLayout root, wraps the bottomNav subtree in its own ViewBottomNavBinding, and keeps
 * tabContainer as a plain FrameLayout. inflate builds the tree and delegates to bind, so both
 * entry points run the same checks and either return a complete binding or throw.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding rather than a view, so the bottom bar's children are reached through this
   * object's members.
   */
  @NonNull
  public final ViewBottomNavBinding bottomNav;

  @NonNull
  public final FrameLayout tabContainer;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull ViewBottomNavBinding bottomNav, @NonNull FrameLayout tabContainer) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.tabContainer = tabContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.bottomNav;
      View bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }
      // The nested bind runs before tabContainer is looked up, so a failure inside it surfaces
      // first even when tabContainer is also missing.
      ViewBottomNavBinding bindingBottomNav = ViewBottomNavBinding.bind(bottomNav);

      id = R.id.tabContainer;
      FrameLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, bindingBottomNav, tabContainer);
    }
    // id holds R.id.bottomNav or R.id.tabContainer, depending on which lookup broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
