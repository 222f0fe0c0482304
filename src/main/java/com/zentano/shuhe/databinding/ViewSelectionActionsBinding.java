/*
 * Binds the view_selection_actions layout, a LinearLayout root with four TextViews named for copy,
 * highlight, next and previous. Both inflate overloads inflate without attaching, optionally add
 * the root to the parent, and then call bind, which resolves the four ids and throws naming the
 * first one absent.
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

public final class ViewSelectionActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSelectionCopy;

  @NonNull
  public final TextView btnSelectionHighlight;

  @NonNull
  public final TextView btnSelectionNext;

  @NonNull
  public final TextView btnSelectionPrev;

  /**
   * Only bind constructs instances, after all four views are found.
   */
  private ViewSelectionActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSelectionCopy, @NonNull TextView btnSelectionHighlight,
      @NonNull TextView btnSelectionNext, @NonNull TextView btnSelectionPrev) {
    this.rootView = rootView;
    this.btnSelectionCopy = btnSelectionCopy;
    this.btnSelectionHighlight = btnSelectionHighlight;
    this.btnSelectionNext = btnSelectionNext;
    this.btnSelectionPrev = btnSelectionPrev;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelectionActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelectionActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so root is this layout's LinearLayout; when attachToParent is true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.view_selection_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelectionActionsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Order is copy, highlight, next, prev; with only btnSelectionPrev missing, the first three
    // lookups succeed and id ends as R.id.btnSelectionPrev.
    missingId: {
      id = R.id.btnSelectionCopy;
      // The lookup is generic and the result is cast to TextView on assignment, so a view with
      // this id of another type fails with ClassCastException.
      TextView btnSelectionCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionCopy == null) {
        break missingId;
      }

      id = R.id.btnSelectionHighlight;
      TextView btnSelectionHighlight = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionHighlight == null) {
        break missingId;
      }

      id = R.id.btnSelectionNext;
      TextView btnSelectionNext = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionNext == null) {
        break missingId;
      }

      id = R.id.btnSelectionPrev;
      TextView btnSelectionPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionPrev == null) {
        break missingId;
      }

      // The view passed to bind must itself be a LinearLayout for this cast to succeed.
      return new ViewSelectionActionsBinding((LinearLayout) rootView, btnSelectionCopy,
          btnSelectionHighlight, btnSelectionNext, btnSelectionPrev);
    }
    // Reached only through a break; names the missing id in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
