/*
 * Turns the activity_highlight_index layout into a binding whose root is itself the only bound
 * view: inflate builds the tree and passes its root to bind, which casts it to FrameLayout and
 * uses that one object for both getRoot and container.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zentano.shuhe.R;

public final class ActivityHighlightIndexBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  private ActivityHighlightIndexBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHighlightIndexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHighlightIndexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_highlight_index, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHighlightIndexBinding bind(@NonNull View rootView) {
    // With no children to look up, this is the only null check; without it a null root would pass
    // both casts and be stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // container and rootView refer to the same view, so a root that is not a FrameLayout fails
    // here with ClassCastException.
    FrameLayout container = (FrameLayout) rootView;

    return new ActivityHighlightIndexBinding((FrameLayout) rootView, container);
  }
}
