/*
 * Wraps the dialog_font_picker layout. inflate turns the resource into a view tree under an
 * optional parent, and bind pulls out the font list WebView, the search EditText and the title
 * TextView, failing fast if any is absent. The resulting holder keeps them in public final fields
 * next to a LinearLayout root.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class DialogFontPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A WebView rather than a list widget. The binding only finds it and loads no content into it.
   */
  @NonNull
  public final WebView fontList;

  @NonNull
  public final EditText fontSearch;

  @NonNull
  public final TextView txtTitle;

  private DialogFontPickerBinding(@NonNull LinearLayout rootView, @NonNull WebView fontList,
      @NonNull EditText fontSearch, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.fontList = fontList;
    this.fontSearch = fontSearch;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFontPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFontPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here. The tree is attached afterwards only on request,
    // and bind runs on the root either way.
    View root = inflater.inflate(R.layout.dialog_font_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFontPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.fontList;
      WebView fontList = ViewBindings.findChildViewById(rootView, id);
      if (fontList == null) {
        break missingId;
      }

      id = R.id.fontSearch;
      EditText fontSearch = ViewBindings.findChildViewById(rootView, id);
      if (fontSearch == null) {
        break missingId;
      }

      // txtTitle is looked up last, so if both it and an earlier view are missing, the exception
      // names the earlier one.
      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      return new DialogFontPickerBinding((LinearLayout) rootView, fontList, fontSearch, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
