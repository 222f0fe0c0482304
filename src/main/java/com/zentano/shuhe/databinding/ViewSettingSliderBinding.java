/*
 * Binds the view_setting_slider layout: a LinearLayout root containing an ImageView icon, a
 * TextView label, a SeekBar and a TextView value. inflate hands the new tree to bind, which looks
 * up the four ids in that order and constructs the binding only when all are found, otherwise
 * throwing with the name of the first missing id.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;

public final class ViewSettingSliderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  /**
   * Typed as android.widget.SeekBar, so the XML view with id seekBar must be that class or a
   * subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView value;

  private ViewSettingSliderBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull SeekBar seekBar, @NonNull TextView value) {
    this.rootView = rootView;
    this.icon = icon;
    this.label = label;
    this.seekBar = seekBar;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSettingSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSettingSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so root is the layout's LinearLayout; attaching below requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.view_setting_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSettingSliderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If icon and label are found but seekBar is not, the break leaves id at R.id.seekBar and
    // value is never looked up.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a LinearLayout.
      return new ViewSettingSliderBinding((LinearLayout) rootView, icon, label, seekBar, value);
    }
    // Reached only through a break; the stored id becomes a resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
