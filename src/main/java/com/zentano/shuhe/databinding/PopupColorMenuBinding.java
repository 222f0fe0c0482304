/*
 * Binds the popup_color_menu layout, whose LinearLayout root is also exposed as menuRoot, so both
 * fields name one view. Callers inflate through the overloads or pass an existing root to bind,
 * which performs no child lookups.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zentano.shuhe.R;

public final class PopupColorMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, exposed as a public field.
   */
  @NonNull
  public final LinearLayout menuRoot;

  private PopupColorMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuRoot) {
    this.rootView = rootView;
    this.menuRoot = menuRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupColorMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupColorMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so root is the menu's LinearLayout; attaching afterwards through
    // addView needs parent to be non-null.
    View root = inflater.inflate(R.layout.popup_color_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupColorMenuBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass both casts and yield a binding whose fields are
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout menuRoot = (LinearLayout) rootView;

    return new PopupColorMenuBinding((LinearLayout) rootView, menuRoot);
  }
}
