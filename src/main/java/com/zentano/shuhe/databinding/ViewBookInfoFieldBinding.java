/*
 * Binds the view_book_info_field layout: a LinearLayout root holding an AppCompatEditText input
 * and a TextView label. Both inflate overloads end in bind, which looks up fieldInput then
 * fieldLabel and builds the binding only if both exist, otherwise throwing with the name of the
 * first id it could not find.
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

public final class ViewBookInfoFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as AppCompatEditText, so the XML view with this id must be that class or a subclass,
   * or assigning the lookup result in bind fails with ClassCastException.
   */
  @NonNull
  public final AppCompatEditText fieldInput;

  @NonNull
  public final TextView fieldLabel;

  private ViewBookInfoFieldBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText fieldInput, @NonNull TextView fieldLabel) {
    this.rootView = rootView;
    this.fieldInput = fieldInput;
    this.fieldLabel = fieldLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBookInfoFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBookInfoFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater so root is the layout's LinearLayout; attaching by hand below
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.view_book_info_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBookInfoFieldBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If fieldInput exists but fieldLabel does not, the break leaves id at R.id.fieldLabel and the
    // message names it.
    missingId: {
      id = R.id.fieldInput;
      AppCompatEditText fieldInput = ViewBindings.findChildViewById(rootView, id);
      if (fieldInput == null) {
        break missingId;
      }

      id = R.id.fieldLabel;
      TextView fieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel == null) {
        break missingId;
      }

      // Requires the view passed to bind to be a LinearLayout.
      return new ViewBookInfoFieldBinding((LinearLayout) rootView, fieldInput, fieldLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
