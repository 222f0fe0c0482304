/*
 * Binds the view_bottom_nav layout, a LinearLayout root with nine child views: navConfig,
 * navHighlights and navShelf, each a LinearLayout, each with a matching Icon ImageView and Label
 * TextView. inflate delegates to bind, which resolves the nine ids in a fixed order and constructs
 * the binding only when each is present. A missing id aborts bind with a NullPointerException
 * naming that id, so a returned instance holds all nine views.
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

public final class ViewBottomNavBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up independently of its icon and label; bind does not check how the three are nested.
   */
  @NonNull
  public final LinearLayout navConfig;

  @NonNull
  public final ImageView navConfigIcon;

  @NonNull
  public final TextView navConfigLabel;

  @NonNull
  public final LinearLayout navHighlights;

  @NonNull
  public final ImageView navHighlightsIcon;

  @NonNull
  public final TextView navHighlightsLabel;

  @NonNull
  public final LinearLayout navShelf;

  @NonNull
  public final ImageView navShelfIcon;

  @NonNull
  public final TextView navShelfLabel;

  /**
   * Only bind calls this, passing views it has already checked for null.
   */
  private ViewBottomNavBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout navConfig,
      @NonNull ImageView navConfigIcon, @NonNull TextView navConfigLabel,
      @NonNull LinearLayout navHighlights, @NonNull ImageView navHighlightsIcon,
      @NonNull TextView navHighlightsLabel, @NonNull LinearLayout navShelf,
      @NonNull ImageView navShelfIcon, @NonNull TextView navShelfLabel) {
    this.rootView = rootView;
    this.navConfig = navConfig;
    this.navConfigIcon = navConfigIcon;
    this.navConfigLabel = navConfigLabel;
    this.navHighlights = navHighlights;
    this.navHighlightsIcon = navHighlightsIcon;
    this.navHighlightsLabel = navHighlightsLabel;
    this.navShelf = navShelf;
    this.navShelfIcon = navShelfIcon;
    this.navShelfLabel = navShelfLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so root is the nav bar's own LinearLayout; a non-null parent
    // is required when attachToParent is true.
    View root = inflater.inflate(R.layout.view_bottom_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBottomNavBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups go container, icon, label for config, then highlights, then shelf; if both
    // navConfigLabel and navShelf are missing, the break happens at navConfigLabel and only that
    // id is reported.
    missingId: {
      id = R.id.navConfig;
      LinearLayout navConfig = ViewBindings.findChildViewById(rootView, id);
      if (navConfig == null) {
        break missingId;
      }

      id = R.id.navConfigIcon;
      // findChildViewById searches each child's whole subtree, so an icon is found whether or not
      // it sits directly under the root.
      ImageView navConfigIcon = ViewBindings.findChildViewById(rootView, id);
      if (navConfigIcon == null) {
        break missingId;
      }

      id = R.id.navConfigLabel;
      TextView navConfigLabel = ViewBindings.findChildViewById(rootView, id);
      if (navConfigLabel == null) {
        break missingId;
      }

      id = R.id.navHighlights;
      LinearLayout navHighlights = ViewBindings.findChildViewById(rootView, id);
      if (navHighlights == null) {
        break missingId;
      }

      id = R.id.navHighlightsIcon;
      ImageView navHighlightsIcon = ViewBindings.findChildViewById(rootView, id);
      if (navHighlightsIcon == null) {
        break missingId;
      }

      id = R.id.navHighlightsLabel;
      TextView navHighlightsLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHighlightsLabel == null) {
        break missingId;
      }

      id = R.id.navShelf;
      LinearLayout navShelf = ViewBindings.findChildViewById(rootView, id);
      if (navShelf == null) {
        break missingId;
      }

      id = R.id.navShelfIcon;
      ImageView navShelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (navShelfIcon == null) {
        break missingId;
      }

      id = R.id.navShelfLabel;
      TextView navShelfLabel = ViewBindings.findChildViewById(rootView, id);
      if (navShelfLabel == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ViewBottomNavBinding((LinearLayout) rootView, navConfig, navConfigIcon,
          navConfigLabel, navHighlights, navHighlightsIcon, navHighlightsLabel, navShelf,
          navShelfIcon, navShelfLabel);
    }
    // Reached only through a break; converts the stored id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
