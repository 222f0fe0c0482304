/*
 * Holds typed references to the views of the item_highlight layout so callers can reach them
 * without repeated id lookups. A caller gets an instance either by inflating the layout through an
 * inflate overload or by passing an already inflated root to bind. Both paths end in bind, which
 * resolves the thirteen child ids and hands them to the private constructor. The root must be a
 * LinearLayout and each listed child must be present, otherwise bind throws before any binding
 * exists, so a returned instance has every field set.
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

/**
 * Every field is final and set once in the constructor, so an instance keeps pointing at the views
 * found when bind ran.
 */
public final class ItemHighlightBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and reached only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCopy;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnEdit;

  @NonNull
  public final TextView colorLabel;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView feedback;

  @NonNull
  public final LinearLayout feedbackStats;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView number;

  @NonNull
  public final LinearLayout quoteCard;

  @NonNull
  public final ImageView shapeIcon;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  /**
   * Private so instances come only from bind, which has already checked each argument for null.
   */
  private ItemHighlightBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCopy,
      @NonNull TextView btnDelete, @NonNull TextView btnEdit, @NonNull TextView colorLabel,
      @NonNull TextView date, @NonNull TextView feedback, @NonNull LinearLayout feedbackStats,
      @NonNull TextView note, @NonNull TextView number, @NonNull LinearLayout quoteCard,
      @NonNull ImageView shapeIcon, @NonNull TextView text, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.colorLabel = colorLabel;
    this.date = date;
    this.feedback = feedback;
    this.feedbackStats = feedbackStats;
    this.note = note;
    this.number = number;
    this.quoteCard = quoteCard;
    this.shapeIcon = shapeIcon;
    this.text = text;
    this.title = title;
  }

  /**
   * Returns the LinearLayout itself; the covariant return type spares callers a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHighlightBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the new tree belongs to no container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent, which is what bind needs to cast; attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_highlight, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHighlightBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores its id before looking it up, so a break leaves id naming the absent view;
    // if every lookup succeeds the block returns and the throw below is never reached.
    missingId: {
      id = R.id.btnCopy;
      // findChildViewById searches the subtrees of the root's children, not the root itself, so
      // the root's own id never satisfies a lookup.
      TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.colorLabel;
      TextView colorLabel = ViewBindings.findChildViewById(rootView, id);
      if (colorLabel == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.feedback;
      TextView feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.feedbackStats;
      LinearLayout feedbackStats = ViewBindings.findChildViewById(rootView, id);
      if (feedbackStats == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      id = R.id.quoteCard;
      LinearLayout quoteCard = ViewBindings.findChildViewById(rootView, id);
      if (quoteCard == null) {
        break missingId;
      }

      id = R.id.shapeIcon;
      ImageView shapeIcon = ViewBindings.findChildViewById(rootView, id);
      if (shapeIcon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a LinearLayout.
      return new ItemHighlightBinding((LinearLayout) rootView, btnCopy, btnDelete, btnEdit,
          colorLabel, date, feedback, feedbackStats, note, number, quoteCard, shapeIcon, text,
          title);
    }
    // Reached only through a break; lookups run in a fixed order, so if both date and note are
    // missing the message names date, turned from its int id into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as an unchecked exception carrying the resource name, so a layout
    // lacking one of these ids fails here rather than later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
