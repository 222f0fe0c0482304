/*
 * Gives typed access to the views of the highlights fragment layout: a LinearLayout root holding
 * thirteen required views, among them a RecyclerView named list, an empty-state group and a top
 * bar. Both inflate methods end in bind, which searches for each id in turn and throws for the
 * first one it cannot find. The private constructor runs only once every lookup has returned a
 * view, so a binding either has all thirteen fields set or is never created.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class FragmentHighlightsBinding implements ViewBinding {
  /**
   * The view handed to bind and returned by getRoot; bind casts it to LinearLayout after all
   * lookups.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final LinearLayout btnColor;

  @NonNull
  public final LinearLayout btnFindNumber;

  @NonNull
  public final TextView btnShowAll;

  @NonNull
  public final LinearLayout contentHeader;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final TextView emptyTitle;

  /**
   * Looked up on its own even if emptyTitle and emptyHint sit inside it, because each lookup
   * searches the whole tree below the root, though not the root itself.
   */
  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final TextView labelColor;

  /**
   * The binding only stores the reference; it sets no adapter or layout manager on this
   * RecyclerView.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView txtCount;

  @NonNull
  public final TextView txtTitle;

  /**
   * Only bind calls this, after all thirteen lookups succeeded.
   */
  private FragmentHighlightsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull LinearLayout btnColor, @NonNull LinearLayout btnFindNumber,
      @NonNull TextView btnShowAll, @NonNull LinearLayout contentHeader,
      @NonNull TextView emptyHint, @NonNull TextView emptyTitle, @NonNull LinearLayout emptyView,
      @NonNull TextView labelColor, @NonNull RecyclerView list, @NonNull LinearLayout topBar,
      @NonNull TextView txtCount, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnColor = btnColor;
    this.btnFindNumber = btnFindNumber;
    this.btnShowAll = btnShowAll;
    this.contentHeader = contentHeader;
    this.emptyHint = emptyHint;
    this.emptyTitle = emptyTitle;
    this.emptyView = emptyView;
    this.labelColor = labelColor;
    this.list = list;
    this.topBar = topBar;
    this.txtCount = txtCount;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left unattached and gets no layout params from a
   * container.
   */
  @NonNull
  public static FragmentHighlightsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHighlightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, letting parent supply layout params while attaching is done
    // explicitly below.
    View root = inflater.inflate(R.layout.fragment_highlights, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHighlightsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step writes its id to id before searching, so breaking out leaves id holding the
    // missing view's id; for example, if btnBack through emptyView are found but labelColor is
    // not, the exception names labelColor and list, topBar, txtCount and txtTitle are never
    // searched.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnColor;
      LinearLayout btnColor = ViewBindings.findChildViewById(rootView, id);
      if (btnColor == null) {
        break missingId;
      }

      id = R.id.btnFindNumber;
      LinearLayout btnFindNumber = ViewBindings.findChildViewById(rootView, id);
      if (btnFindNumber == null) {
        break missingId;
      }

      id = R.id.btnShowAll;
      TextView btnShowAll = ViewBindings.findChildViewById(rootView, id);
      if (btnShowAll == null) {
        break missingId;
      }

      id = R.id.contentHeader;
      LinearLayout contentHeader = ViewBindings.findChildViewById(rootView, id);
      if (contentHeader == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.labelColor;
      TextView labelColor = ViewBindings.findChildViewById(rootView, id);
      if (labelColor == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txtCount;
      TextView txtCount = ViewBindings.findChildViewById(rootView, id);
      if (txtCount == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout fails with
      // ClassCastException after every lookup has already succeeded.
      return new FragmentHighlightsBinding((LinearLayout) rootView, btnBack, btnColor, btnFindNumber,
          btnShowAll, contentHeader, emptyHint, emptyTitle, emptyView, labelColor, list, topBar,
          txtCount, txtTitle);
    }
    // getResourceName turns the failing numeric id into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
