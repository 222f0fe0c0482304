/*
 * Binds the item_reading_session layout, a LinearLayout root with four TextViews, to typed fields.
 * Both inflate overloads funnel into bind, which looks up counts, duration, starts and title in
 * that order and builds the instance only when all four exist, otherwise throwing with the first
 * absent id.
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

public final class ItemReadingSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView counts;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView starts;

  @NonNull
  public final TextView title;

  /**
   * Called only from bind, after every view has been found.
   */
  private ItemReadingSessionBinding(@NonNull LinearLayout rootView, @NonNull TextView counts,
      @NonNull TextView duration, @NonNull TextView starts, @NonNull TextView title) {
    this.rootView = rootView;
    this.counts = counts;
    this.duration = duration;
    this.starts = starts;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReadingSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReadingSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so root stays the layout's own LinearLayout;
    // addView then adds it to parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.item_reading_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReadingSessionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is reassigned before each lookup; if counts exists but duration does not, the break
    // leaves id equal to R.id.duration and the message names duration.
    missingId: {
      id = R.id.counts;
      TextView counts = ViewBindings.findChildViewById(rootView, id);
      if (counts == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.starts;
      TextView starts = ViewBindings.findChildViewById(rootView, id);
      if (starts == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The view passed to bind must itself be a LinearLayout or this cast throws
      // ClassCastException.
      return new ItemReadingSessionBinding((LinearLayout) rootView, counts, duration, starts,
          title);
    }
    // Turns the id left by the break into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
