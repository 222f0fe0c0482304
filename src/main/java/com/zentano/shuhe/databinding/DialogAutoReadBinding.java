/*
 * Wraps the dialog_auto_read layout. Either inflate overload builds the view tree and hands it to
 * bind, which looks up the required child views by id and stores them with the root in final
 * fields of one immutable holder. Callers then reach the button, seek bar, sheet and the two text
 * views through those public fields instead of calling findViewById themselves. bind can also be
 * called on its own for a tree inflated elsewhere, as long as its root is a FrameLayout.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class DialogAutoReadBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnAutoOff;

  @NonNull
  public final SeekBar seekAutoSpeed;

  @NonNull
  public final LinearLayout sheet;

  /**
   * Holds the same object as rootView, since bind assigns both from the one root view, so
   * sheetRoot and getRoot() always refer to one FrameLayout.
   */
  @NonNull
  public final FrameLayout sheetRoot;

  @NonNull
  public final TextView txtAutoSpeedHint;

  @NonNull
  public final TextView txtAutoSpeedValue;

  private DialogAutoReadBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnAutoOff, @NonNull SeekBar seekAutoSpeed,
      @NonNull LinearLayout sheet, @NonNull FrameLayout sheetRoot,
      @NonNull TextView txtAutoSpeedHint, @NonNull TextView txtAutoSpeedValue) {
    this.rootView = rootView;
    this.btnAutoOff = btnAutoOff;
    this.seekAutoSpeed = seekAutoSpeed;
    this.sheet = sheet;
    this.sheetRoot = sheetRoot;
    this.txtAutoSpeedHint = txtAutoSpeedHint;
    this.txtAutoSpeedValue = txtAutoSpeedValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAutoReadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAutoReadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater give the root layout params
    // from the parent without adding it. Attaching is done by hand below, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_auto_read, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAutoReadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btnAutoOff;
      // findChildViewById searches the views under rootView, and a missing id yields null. That
      // jumps to the throw with id still naming this view, so the error reports the first missing
      // view in this order.
      AppCompatButton btnAutoOff = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoOff == null) {
        break missingId;
      }

      id = R.id.seekAutoSpeed;
      SeekBar seekAutoSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekAutoSpeed == null) {
        break missingId;
      }

      id = R.id.sheet;
      LinearLayout sheet = ViewBindings.findChildViewById(rootView, id);
      if (sheet == null) {
        break missingId;
      }

      // The root itself, not a child, serves as sheetRoot. A root that is not a FrameLayout fails
      // here with a ClassCastException rather than the missing-view exception.
      FrameLayout sheetRoot = (FrameLayout) rootView;

      id = R.id.txtAutoSpeedHint;
      TextView txtAutoSpeedHint = ViewBindings.findChildViewById(rootView, id);
      if (txtAutoSpeedHint == null) {
        break missingId;
      }

      id = R.id.txtAutoSpeedValue;
      TextView txtAutoSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (txtAutoSpeedValue == null) {
        break missingId;
      }

      return new DialogAutoReadBinding((FrameLayout) rootView, btnAutoOff, seekAutoSpeed, sheet,
          sheetRoot, txtAutoSpeedHint, txtAutoSpeedValue);
    }
    // Reached only through a break. The message carries the full resource name of id, for example
    // "com.zentano.shuhe:id/sheet".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
