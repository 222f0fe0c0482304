/*
 * Wraps the dialog_toc layout, the largest of these holders. inflate builds the tree from the
 * resource, optionally adds it to a parent, and hands it to bind. bind resolves ten required
 * children by id: the book-info button, the reverse controls, the header, the RecyclerView, the
 * panel, the scrim and three text views. The FrameLayout root is cast only after every view is
 * found, and the holder keeps everything in final fields so callers reach each view without
 * lookups of their own.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class DialogTocBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBookInfo;

  /**
   * btnReverse is a LinearLayout, not a Button. bind fails with ClassCastException if the view the
   * layout declares at this id is of another class.
   */
  @NonNull
  public final LinearLayout btnReverse;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView iconReverse;

  /**
   * This class sets neither an adapter nor a layout manager on the RecyclerView.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout tocPanel;

  /**
   * Declared as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View tocScrim;

  @NonNull
  public final TextView txtCount;

  @NonNull
  public final TextView txtReverse;

  @NonNull
  public final TextView txtTitle;

  private DialogTocBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBookInfo,
      @NonNull LinearLayout btnReverse, @NonNull LinearLayout header, @NonNull ImageView iconReverse,
      @NonNull RecyclerView list, @NonNull LinearLayout tocPanel, @NonNull View tocScrim,
      @NonNull TextView txtCount, @NonNull TextView txtReverse, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnBookInfo = btnBookInfo;
    this.btnReverse = btnReverse;
    this.header = header;
    this.iconReverse = iconReverse;
    this.list = list;
    this.tocPanel = tocPanel;
    this.tocScrim = tocScrim;
    this.txtCount = txtCount;
    this.txtReverse = txtReverse;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other inflate overloads, parent supplies layout params only. A true attachToParent
    // with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_toc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTocBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // When the block is left by a break, id holds the one lookup that just failed out of the
      // ten, so the order here fixes which view the error names.
      id = R.id.btnBookInfo;
      ImageButton btnBookInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnBookInfo == null) {
        break missingId;
      }

      id = R.id.btnReverse;
      LinearLayout btnReverse = ViewBindings.findChildViewById(rootView, id);
      if (btnReverse == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.iconReverse;
      ImageView iconReverse = ViewBindings.findChildViewById(rootView, id);
      if (iconReverse == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tocPanel;
      LinearLayout tocPanel = ViewBindings.findChildViewById(rootView, id);
      if (tocPanel == null) {
        break missingId;
      }

      id = R.id.tocScrim;
      View tocScrim = ViewBindings.findChildViewById(rootView, id);
      if (tocScrim == null) {
        break missingId;
      }

      id = R.id.txtCount;
      TextView txtCount = ViewBindings.findChildViewById(rootView, id);
      if (txtCount == null) {
        break missingId;
      }

      id = R.id.txtReverse;
      TextView txtReverse = ViewBindings.findChildViewById(rootView, id);
      if (txtReverse == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // Only a FrameLayout root passes this cast, and the binding keeps the cast root as rootView
      // for getRoot.
      return new DialogTocBinding((FrameLayout) rootView, btnBookInfo, btnReverse, header,
          iconReverse, list, tocPanel, tocScrim, txtCount, txtReverse, txtTitle);
    }
    // Reached only by a break. getResourceName turns id into its full name, for example
    // "com.zentano.shuhe:id/list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
