/*
 * Wraps the fragment_shelf layout so callers can reach each of its child views through a typed
 * field instead of looking them up themselves. Both inflate overloads inflate the layout and pass
 * its root to bind. bind looks up every required id in a fixed order and either builds the object
 * or throws, naming the first absent id. Once built, the object never changes, and its fields and
 * getRoot all point into that one view tree, so each inflated tree needs its own instance. The
 * root must be a LinearLayout, because bind casts it to that type.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class FragmentShelfBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same view that was passed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field is non-null by construction: bind throws before it reaches the
   * constructor if any lookup fails, so callers need no null checks.
   */
  @NonNull
  public final TextView bookCount;

  @NonNull
  public final RecyclerView bookList;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final TextView btnCancelSearch;

  @NonNull
  public final ImageButton btnClearSearch;

  @NonNull
  public final LinearLayout btnEdit;

  @NonNull
  public final AppCompatButton btnEmptyFolder;

  @NonNull
  public final AppCompatButton btnRemoveSelected;

  @NonNull
  public final ImageView btnSearchIcon;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final LinearLayout btnSort;

  @NonNull
  public final ImageView btnSyncIcon;

  @NonNull
  public final ProgressBar busyBar;

  @NonNull
  public final TextView busyLabel;

  @NonNull
  public final LinearLayout busyPanel;

  @NonNull
  public final LinearLayout contentHeader;

  @NonNull
  public final LinearLayout emptyActions;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final TextView labelEdit;

  @NonNull
  public final TextView labelSort;

  @NonNull
  public final TextView libTitle;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout selectBar;

  @NonNull
  public final TextView syncIssueBadge;

  @NonNull
  public final LinearLayout topActions;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Private, so instances come only from bind, directly or through inflate, which has already
   * found each argument; the constructor only stores references and checks nothing itself.
   */
  private FragmentShelfBinding(@NonNull LinearLayout rootView, @NonNull TextView bookCount,
      @NonNull RecyclerView bookList, @NonNull ImageView brandLogo,
      @NonNull TextView btnCancelSearch, @NonNull ImageButton btnClearSearch,
      @NonNull LinearLayout btnEdit, @NonNull AppCompatButton btnEmptyFolder,
      @NonNull AppCompatButton btnRemoveSelected, @NonNull ImageView btnSearchIcon,
      @NonNull TextView btnSelectAll, @NonNull LinearLayout btnSort, @NonNull ImageView btnSyncIcon,
      @NonNull ProgressBar busyBar, @NonNull TextView busyLabel, @NonNull LinearLayout busyPanel,
      @NonNull LinearLayout contentHeader, @NonNull LinearLayout emptyActions,
      @NonNull TextView emptyText, @NonNull LinearLayout emptyView, @NonNull TextView labelEdit,
      @NonNull TextView labelSort, @NonNull TextView libTitle, @NonNull LinearLayout searchBar,
      @NonNull EditText searchInput, @NonNull LinearLayout selectBar, @NonNull TextView syncIssueBadge,
      @NonNull LinearLayout topActions, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.bookCount = bookCount;
    this.bookList = bookList;
    this.brandLogo = brandLogo;
    this.btnCancelSearch = btnCancelSearch;
    this.btnClearSearch = btnClearSearch;
    this.btnEdit = btnEdit;
    this.btnEmptyFolder = btnEmptyFolder;
    this.btnRemoveSelected = btnRemoveSelected;
    this.btnSearchIcon = btnSearchIcon;
    this.btnSelectAll = btnSelectAll;
    this.btnSort = btnSort;
    this.btnSyncIcon = btnSyncIcon;
    this.busyBar = busyBar;
    this.busyLabel = busyLabel;
    this.busyPanel = busyPanel;
    this.contentHeader = contentHeader;
    this.emptyActions = emptyActions;
    this.emptyText = emptyText;
    this.emptyView = emptyView;
    this.labelEdit = labelEdit;
    this.labelSort = labelSort;
    this.libTitle = libTitle;
    this.searchBar = searchBar;
    this.searchInput = searchInput;
    this.selectBar = selectBar;
    this.syncIssueBadge = syncIssueBadge;
    this.topActions = topActions;
    this.topBar = topBar;
  }

  /**
   * Returns the same root on every call; this is the view a caller attaches or sets as content to
   * show the whole tree.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's own layout params from the layout file are not resolved against any
   * container, and the view stays detached until the caller adds it.
   */
  @NonNull
  public static FragmentShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params suited to it. attachToRoot is
    // false, so inflate returns the root itself rather than the parent, which is what bind needs;
    // attaching, if asked for, happens separately below.
    View root = inflater.inflate(R.layout.fragment_shelf, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes an already inflated tree. rootView must be a LinearLayout whose descendants carry every
   * id below; otherwise a NullPointerException (missing id) or a ClassCastException (wrong type)
   * results.
   */
  @NonNull
  public static FragmentShelfBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id is declared outside the labeled block so its last assigned value survives the break. If
    // the block runs to its end without a break, the return leaves the method and the throw below
    // is never reached.
    missingId: {
      // Lookups run in this order and stop at the first null, so if several ids are missing, only
      // the earliest in this sequence is reported. For example, with bookCount and bookList
      // present but brandLogo absent, the break happens while id still equals R.id.brandLogo.
      id = R.id.bookCount;
      // findChildViewById searches the views beneath rootView, not rootView itself. Its generic
      // result is cast to the declared widget type at this assignment, so if a view of another
      // class carries this id, the method fails here with a ClassCastException.
      TextView bookCount = ViewBindings.findChildViewById(rootView, id);
      if (bookCount == null) {
        break missingId;
      }

      id = R.id.bookList;
      RecyclerView bookList = ViewBindings.findChildViewById(rootView, id);
      if (bookList == null) {
        break missingId;
      }

      id = R.id.brandLogo;
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.btnCancelSearch;
      TextView btnCancelSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSearch == null) {
        break missingId;
      }

      id = R.id.btnClearSearch;
      ImageButton btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      LinearLayout btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnEmptyFolder;
      AppCompatButton btnEmptyFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyFolder == null) {
        break missingId;
      }

      id = R.id.btnRemoveSelected;
      AppCompatButton btnRemoveSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveSelected == null) {
        break missingId;
      }

      id = R.id.btnSearchIcon;
      ImageView btnSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchIcon == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSort;
      LinearLayout btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.btnSyncIcon;
      ImageView btnSyncIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncIcon == null) {
        break missingId;
      }

      id = R.id.busyBar;
      ProgressBar busyBar = ViewBindings.findChildViewById(rootView, id);
      if (busyBar == null) {
        break missingId;
      }

      id = R.id.busyLabel;
      TextView busyLabel = ViewBindings.findChildViewById(rootView, id);
      if (busyLabel == null) {
        break missingId;
      }

      id = R.id.busyPanel;
      LinearLayout busyPanel = ViewBindings.findChildViewById(rootView, id);
      if (busyPanel == null) {
        break missingId;
      }

      id = R.id.contentHeader;
      LinearLayout contentHeader = ViewBindings.findChildViewById(rootView, id);
      if (contentHeader == null) {
        break missingId;
      }

      id = R.id.emptyActions;
      LinearLayout emptyActions = ViewBindings.findChildViewById(rootView, id);
      if (emptyActions == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.labelEdit;
      TextView labelEdit = ViewBindings.findChildViewById(rootView, id);
      if (labelEdit == null) {
        break missingId;
      }

      id = R.id.labelSort;
      TextView labelSort = ViewBindings.findChildViewById(rootView, id);
      if (labelSort == null) {
        break missingId;
      }

      id = R.id.libTitle;
      TextView libTitle = ViewBindings.findChildViewById(rootView, id);
      if (libTitle == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.selectBar;
      LinearLayout selectBar = ViewBindings.findChildViewById(rootView, id);
      if (selectBar == null) {
        break missingId;
      }

      id = R.id.syncIssueBadge;
      TextView syncIssueBadge = ViewBindings.findChildViewById(rootView, id);
      if (syncIssueBadge == null) {
        break missingId;
      }

      id = R.id.topActions;
      LinearLayout topActions = ViewBindings.findChildViewById(rootView, id);
      if (topActions == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only after every lookup has succeeded; this cast is where a root that is not a
      // LinearLayout fails.
      return new FragmentShelfBinding((LinearLayout) rootView, bookCount, bookList, brandLogo,
          btnCancelSearch, btnClearSearch, btnEdit, btnEmptyFolder, btnRemoveSelected, btnSearchIcon,
          btnSelectAll, btnSort, btnSyncIcon, busyBar, busyLabel, busyPanel, contentHeader,
          emptyActions, emptyText, emptyView, labelEdit, labelSort, libTitle, searchBar, searchInput,
          selectBar, syncIssueBadge, topActions, topBar);
    }
    // getResourceName turns the numeric id into a package:id/entry string, ending in id/brandLogo
    // in the example above, so the message names the layout entry rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Every absent required view is reported with a NullPointerException, in keeping with the
    // non-null fields; concat joins the fixed prefix with the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
