/*
 * Binds the item_book layout, whose root is a FrameLayout, to typed final fields. Either inflate
 * overload inflates the layout and passes the root to bind. bind looks up each child id in a fixed
 * order and builds the object only when every one is present; otherwise it throws a
 * NullPointerException naming the first absent id. All the fields, root included, point into the
 * single tree given to bind, so each inflated item needs its own instance.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class ItemBookBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Non-null by construction: bind reaches the constructor only after every lookup has succeeded.
   */
  @NonNull
  public final LinearLayout bookContent;

  @NonNull
  public final ImageView checkBadge;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView coverAuthor;

  @NonNull
  public final TextView coverBrand;

  @NonNull
  public final FrameLayout coverFrame;

  @NonNull
  public final ImageView coverLeaf;

  @NonNull
  public final LinearLayout coverPlaceholder;

  @NonNull
  public final TextView coverSlogan;

  @NonNull
  public final TextView coverTitle;

  @NonNull
  public final ImageView coverVein;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind; it stores the references as given without checking
   * them.
   */
  private ItemBookBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bookContent,
      @NonNull ImageView checkBadge, @NonNull ImageView cover, @NonNull TextView coverAuthor,
      @NonNull TextView coverBrand, @NonNull FrameLayout coverFrame, @NonNull ImageView coverLeaf,
      @NonNull LinearLayout coverPlaceholder, @NonNull TextView coverSlogan,
      @NonNull TextView coverTitle, @NonNull ImageView coverVein, @NonNull TextView meta,
      @NonNull ProgressBar progressBar, @NonNull TextView title) {
    this.rootView = rootView;
    this.bookContent = bookContent;
    this.checkBadge = checkBadge;
    this.cover = cover;
    this.coverAuthor = coverAuthor;
    this.coverBrand = coverBrand;
    this.coverFrame = coverFrame;
    this.coverLeaf = coverLeaf;
    this.coverPlaceholder = coverPlaceholder;
    this.coverSlogan = coverSlogan;
    this.coverTitle = coverTitle;
    this.coverVein = coverVein;
    this.meta = meta;
    this.progressBar = progressBar;
    this.title = title;
  }

  /**
   * Returns the FrameLayout that was passed to bind, the same object on every call.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the root layout params that match the
    // parent while still returning the root itself, which bind needs. When the parent is null, as
    // from the one-argument overload, the root's layout params from the file are ignored.
    View root = inflater.inflate(R.layout.item_book, parent, false);
    // A true attachToParent with a null parent fails with a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still
    // naming the view it was looking for; reaching the return skips that path entirely.
    missingId: {
      // Order matters only for what is reported. For example, with bookContent and checkBadge
      // found but cover absent, id equals R.id.cover at the break, so only cover is named even if
      // later ids are also missing.
      id = R.id.bookContent;
      LinearLayout bookContent = ViewBindings.findChildViewById(rootView, id);
      if (bookContent == null) {
        break missingId;
      }

      id = R.id.checkBadge;
      ImageView checkBadge = ViewBindings.findChildViewById(rootView, id);
      if (checkBadge == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coverAuthor;
      TextView coverAuthor = ViewBindings.findChildViewById(rootView, id);
      if (coverAuthor == null) {
        break missingId;
      }

      id = R.id.coverBrand;
      TextView coverBrand = ViewBindings.findChildViewById(rootView, id);
      if (coverBrand == null) {
        break missingId;
      }

      id = R.id.coverFrame;
      FrameLayout coverFrame = ViewBindings.findChildViewById(rootView, id);
      if (coverFrame == null) {
        break missingId;
      }

      id = R.id.coverLeaf;
      ImageView coverLeaf = ViewBindings.findChildViewById(rootView, id);
      if (coverLeaf == null) {
        break missingId;
      }

      id = R.id.coverPlaceholder;
      LinearLayout coverPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (coverPlaceholder == null) {
        break missingId;
      }

      id = R.id.coverSlogan;
      TextView coverSlogan = ViewBindings.findChildViewById(rootView, id);
      if (coverSlogan == null) {
        break missingId;
      }

      id = R.id.coverTitle;
      TextView coverTitle = ViewBindings.findChildViewById(rootView, id);
      if (coverTitle == null) {
        break missingId;
      }

      id = R.id.coverVein;
      ImageView coverVein = ViewBindings.findChildViewById(rootView, id);
      if (coverVein == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This cast fails with a ClassCastException if the root is not a FrameLayout, and only after
      // all child lookups have passed.
      return new ItemBookBinding((FrameLayout) rootView, bookContent, checkBadge, cover, coverAuthor,
          coverBrand, coverFrame, coverLeaf, coverPlaceholder, coverSlogan, coverTitle, coverVein,
          meta, progressBar, title);
    }
    // Converts the numeric id into a package:id/name string so the message shows which entry the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
