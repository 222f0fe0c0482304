/*
 * Wraps the dialog_highlight_style layout, which holds a note EditText, a title, a
 * BoundedScrollView and the slotColor and slotStyle ids that the editor binding also uses. inflate
 * builds the tree from the resource and hands it to bind. bind finds all seven required children
 * by id in a fixed order and throws a NullPointerException naming the first one absent. Otherwise
 * it returns a holder whose public final fields give direct access to each view.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;
import com.zentano.shuhe.ui.widget.BoundedScrollView;

public final class DialogHighlightStyleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnStyleCancel;

  @NonNull
  public final TextView btnStyleConfirm;

  @NonNull
  public final AppCompatEditText noteInput;

  @NonNull
  public final FrameLayout slotColor;

  @NonNull
  public final FrameLayout slotStyle;

  /**
   * Typed as BoundedScrollView, so the view at this id must be that class or a subclass, or the
   * lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final BoundedScrollView styleScroll;

  @NonNull
  public final TextView txtStyleTitle;

  /**
   * Private, so instances come only from bind, which passes every argument as a non-null view
   * found under the root.
   */
  private DialogHighlightStyleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnStyleCancel, @NonNull TextView btnStyleConfirm,
      @NonNull AppCompatEditText noteInput, @NonNull FrameLayout slotColor,
      @NonNull FrameLayout slotStyle, @NonNull BoundedScrollView styleScroll,
      @NonNull TextView txtStyleTitle) {
    this.rootView = rootView;
    this.btnStyleCancel = btnStyleCancel;
    this.btnStyleConfirm = btnStyleConfirm;
    this.noteInput = noteInput;
    this.slotColor = slotColor;
    this.slotStyle = slotStyle;
    this.styleScroll = styleScroll;
    this.txtStyleTitle = txtStyleTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHighlightStyleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHighlightStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater. attachToParent is handled by the explicit addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_highlight_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHighlightStyleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btnStyleCancel;
      TextView btnStyleCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnStyleCancel == null) {
        break missingId;
      }

      id = R.id.btnStyleConfirm;
      TextView btnStyleConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnStyleConfirm == null) {
        break missingId;
      }

      id = R.id.noteInput;
      AppCompatEditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.slotColor;
      FrameLayout slotColor = ViewBindings.findChildViewById(rootView, id);
      if (slotColor == null) {
        break missingId;
      }

      id = R.id.slotStyle;
      FrameLayout slotStyle = ViewBindings.findChildViewById(rootView, id);
      if (slotStyle == null) {
        break missingId;
      }

      id = R.id.styleScroll;
      // The scroll view is found like any other child. If the layout nests other views inside it,
      // they are still found, because the search covers all descendants of rootView and not just
      // its direct children.
      BoundedScrollView styleScroll = ViewBindings.findChildViewById(rootView, id);
      if (styleScroll == null) {
        break missingId;
      }

      id = R.id.txtStyleTitle;
      TextView txtStyleTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStyleTitle == null) {
        break missingId;
      }

      // Every local here has passed its null check, so the constructor's @NonNull contract holds.
      // The root cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new DialogHighlightStyleBinding((LinearLayout) rootView, btnStyleCancel,
          btnStyleConfirm, noteInput, slotColor, slotStyle, styleScroll, txtStyleTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
