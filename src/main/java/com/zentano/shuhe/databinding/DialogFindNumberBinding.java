/*
 * Wraps the dialog_find_number layout, whose root is a LinearLayout. The inflate overloads build
 * the tree from that resource and pass it to bind, which resolves five required children by id and
 * returns them in one immutable holder. The holder exposes the two text buttons, the edit field
 * and the title and error text views as public final fields, and getRoot returns the LinearLayout
 * root.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class DialogFindNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnNumberCancel;

  @NonNull
  public final TextView btnNumberJump;

  @NonNull
  public final AppCompatEditText numberInput;

  @NonNull
  public final TextView txtFindNumberTitle;

  @NonNull
  public final TextView txtNumberError;

  private DialogFindNumberBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnNumberCancel, @NonNull TextView btnNumberJump,
      @NonNull AppCompatEditText numberInput, @NonNull TextView txtFindNumberTitle,
      @NonNull TextView txtNumberError) {
    this.rootView = rootView;
    this.btnNumberCancel = btnNumberCancel;
    this.btnNumberJump = btnNumberJump;
    this.numberInput = numberInput;
    this.txtFindNumberTitle = txtFindNumberTitle;
    this.txtNumberError = txtNumberError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFindNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent, so the inflater has no parent to take layout params from and the
    // root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFindNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_find_number, parent, false);
    if (attachToParent) {
      // addView runs on parent directly, so a null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFindNumberBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btnNumberCancel;
      TextView btnNumberCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnNumberCancel == null) {
        break missingId;
      }

      id = R.id.btnNumberJump;
      TextView btnNumberJump = ViewBindings.findChildViewById(rootView, id);
      if (btnNumberJump == null) {
        break missingId;
      }

      id = R.id.numberInput;
      // Each lookup's result is cast to the declared field type. An id that resolves to a view of
      // another class throws ClassCastException instead of breaking out to the missing-view
      // message.
      AppCompatEditText numberInput = ViewBindings.findChildViewById(rootView, id);
      if (numberInput == null) {
        break missingId;
      }

      id = R.id.txtFindNumberTitle;
      TextView txtFindNumberTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtFindNumberTitle == null) {
        break missingId;
      }

      id = R.id.txtNumberError;
      TextView txtNumberError = ViewBindings.findChildViewById(rootView, id);
      if (txtNumberError == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null, so every public field is non-null. A
      // root that is not a LinearLayout fails this cast.
      return new DialogFindNumberBinding((LinearLayout) rootView, btnNumberCancel, btnNumberJump,
          numberInput, txtFindNumberTitle, txtNumberError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
