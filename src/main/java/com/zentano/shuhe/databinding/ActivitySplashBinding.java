/*
 * Turns the activity_splash layout, a FrameLayout root with two required ImageView children, into
 * typed references. inflate builds the tree and calls bind, which returns a binding only when both
 * children are found and otherwise throws with the missing id's resource name.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView brandMark;

  @NonNull
  public final ImageView splashBg;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView brandMark,
      @NonNull ImageView splashBg) {
    this.rootView = rootView;
    this.brandMark = brandMark;
    this.splashBg = splashBg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the root can be added by hand below; parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Looks up each required child; leaves the block with the id of the first missing one.
    int id;
    // brandMark is checked before splashBg, so when both are missing the message names brandMark.
    missingId: {
      id = R.id.brandMark;
      ImageView brandMark = ViewBindings.findChildViewById(rootView, id);
      if (brandMark == null) {
        break missingId;
      }

      id = R.id.splashBg;
      ImageView splashBg = ViewBindings.findChildViewById(rootView, id);
      if (splashBg == null) {
        break missingId;
      }

      // Both children were found; the cast requires the root to be a FrameLayout.
      return new ActivitySplashBinding((FrameLayout) rootView, brandMark, splashBg);
    }
    // getResourceName maps the stored id back to its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
