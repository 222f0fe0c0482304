/*
 * Wraps the dialog_highlight_editor layout. inflate builds it, and bind resolves two text buttons,
 * an action row and two FrameLayout slots by id, throwing if any is missing, then stores them with
 * the LinearLayout root in one immutable holder. The slots are plain containers here, and nothing
 * in this class places views in them.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class DialogHighlightEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnApply;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final LinearLayout rowActions;

  /**
   * R.id.slotColor and R.id.slotStyle are the same constants used by DialogHighlightStyleBinding.
   * Each binding resolves them only within its own tree, so the two never see each other's views.
   */
  @NonNull
  public final FrameLayout slotColor;

  @NonNull
  public final FrameLayout slotStyle;

  private DialogHighlightEditorBinding(@NonNull LinearLayout rootView, @NonNull TextView btnApply,
      @NonNull TextView btnCancel, @NonNull LinearLayout rowActions,
      @NonNull FrameLayout slotColor, @NonNull FrameLayout slotStyle) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.btnCancel = btnCancel;
    this.rowActions = rowActions;
    this.slotColor = slotColor;
    this.slotStyle = slotStyle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHighlightEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHighlightEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_highlight_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHighlightEditorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The checks run in a fixed order, and id is reassigned before each one. That order decides
      // which id the exception names when several views are missing.
      id = R.id.btnApply;
      TextView btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.rowActions;
      LinearLayout rowActions = ViewBindings.findChildViewById(rootView, id);
      if (rowActions == null) {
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

      return new DialogHighlightEditorBinding((LinearLayout) rootView, btnApply, btnCancel,
          rowActions, slotColor, slotStyle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is built from the resource name of the last id tried, so a view removed from the
    // layout surfaces at bind time rather than later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
