/*
 * Binds the typography screen's layout to one object holding its switches, rows, labels and
 * toolbar, plus five nested slider bindings. It follows the same inflate-then-bind path as the
 * sync binding. The difference is that five ids are first found as plain views and then wrapped
 * with ViewSettingSliderBinding.bind, so those fields expose another binding rather than a view.
 * Lookups stop at the first missing id, and only a complete set reaches the private constructor.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.zentano.shuhe.R;

public final class ActivityTypographyBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts it to LinearLayout only after every lookup has passed, so a
   * root of another class throws ClassCastException at that point.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialSwitch bold;

  @NonNull
  public final TextView fontFamily;

  @NonNull
  public final LinearLayout fontFamilyRow;

  /**
   * Holds a nested binding, not a view. Callers reach the slider's own parts through that
   * binding's fields, and the matching view is the one passed to ViewSettingSliderBinding.bind.
   */
  @NonNull
  public final ViewSettingSliderBinding indent;

  @NonNull
  public final MaterialSwitch justify;

  @NonNull
  public final ViewSettingSliderBinding letterSpacing;

  @NonNull
  public final ViewSettingSliderBinding marginHorizontal;

  @NonNull
  public final ViewSettingSliderBinding marginVertical;

  @NonNull
  public final ViewSettingSliderBinding paragraphSpacing;

  @NonNull
  public final TextView screen;

  @NonNull
  public final LinearLayout screenRow;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityTypographyBinding(@NonNull LinearLayout rootView, @NonNull MaterialSwitch bold,
      @NonNull TextView fontFamily, @NonNull LinearLayout fontFamilyRow,
      @NonNull ViewSettingSliderBinding indent, @NonNull MaterialSwitch justify,
      @NonNull ViewSettingSliderBinding letterSpacing,
      @NonNull ViewSettingSliderBinding marginHorizontal,
      @NonNull ViewSettingSliderBinding marginVertical,
      @NonNull ViewSettingSliderBinding paragraphSpacing, @NonNull TextView screen,
      @NonNull LinearLayout screenRow, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.bold = bold;
    this.fontFamily = fontFamily;
    this.fontFamilyRow = fontFamilyRow;
    this.indent = indent;
    this.justify = justify;
    this.letterSpacing = letterSpacing;
    this.marginHorizontal = marginHorizontal;
    this.marginVertical = marginVertical;
    this.paragraphSpacing = paragraphSpacing;
    this.screen = screen;
    this.screenRow = screenRow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTypographyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTypographyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that a given parent only supplies layout params for the root. The returned
    // view is then always the layout root.
    View root = inflater.inflate(R.layout.activity_typography, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this throws NullPointerException.
      // Attaching happens before bind, so a layout that fails binding is already in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTypographyBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups follow the order below, starting with bold. The first id that returns null is the
    // one named in the exception.
    missingId: {
      id = R.id.bold;
      MaterialSwitch bold = ViewBindings.findChildViewById(rootView, id);
      if (bold == null) {
        break missingId;
      }

      id = R.id.fontFamily;
      TextView fontFamily = ViewBindings.findChildViewById(rootView, id);
      if (fontFamily == null) {
        break missingId;
      }

      id = R.id.fontFamilyRow;
      LinearLayout fontFamilyRow = ViewBindings.findChildViewById(rootView, id);
      if (fontFamilyRow == null) {
        break missingId;
      }

      id = R.id.indent;
      // Found as a plain View, then handed to ViewSettingSliderBinding.bind on the next step. The
      // view under this id must therefore be the root that binding expects.
      View indent = ViewBindings.findChildViewById(rootView, id);
      if (indent == null) {
        break missingId;
      }
      // Runs inside the labeled block before justify is looked up. Any exception thrown by the
      // nested bind propagates directly rather than through the missingId path, so its message
      // comes from that binding.
      ViewSettingSliderBinding binding_indent = ViewSettingSliderBinding.bind(indent);

      id = R.id.justify;
      MaterialSwitch justify = ViewBindings.findChildViewById(rootView, id);
      if (justify == null) {
        break missingId;
      }

      id = R.id.letterSpacing;
      View letterSpacing = ViewBindings.findChildViewById(rootView, id);
      if (letterSpacing == null) {
        break missingId;
      }
      ViewSettingSliderBinding binding_letterSpacing = ViewSettingSliderBinding.bind(letterSpacing);

      id = R.id.marginHorizontal;
      View marginHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (marginHorizontal == null) {
        break missingId;
      }
      ViewSettingSliderBinding binding_marginHorizontal = ViewSettingSliderBinding.bind(marginHorizontal);

      id = R.id.marginVertical;
      View marginVertical = ViewBindings.findChildViewById(rootView, id);
      if (marginVertical == null) {
        break missingId;
      }
      ViewSettingSliderBinding binding_marginVertical = ViewSettingSliderBinding.bind(marginVertical);

      id = R.id.paragraphSpacing;
      View paragraphSpacing = ViewBindings.findChildViewById(rootView, id);
      if (paragraphSpacing == null) {
        break missingId;
      }
      // Last of the five sliders, which all use the same find-then-bind steps in order: indent,
      // letterSpacing, marginHorizontal, marginVertical, paragraphSpacing.
      ViewSettingSliderBinding binding_paragraphSpacing = ViewSettingSliderBinding.bind(paragraphSpacing);

      id = R.id.screen;
      TextView screen = ViewBindings.findChildViewById(rootView, id);
      if (screen == null) {
        break missingId;
      }

      id = R.id.screenRow;
      LinearLayout screenRow = ViewBindings.findChildViewById(rootView, id);
      if (screenRow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The arguments must match the constructor's parameter order. The nested bindings go into
      // the slider fields, not the raw views found for them.
      return new ActivityTypographyBinding((LinearLayout) rootView, bold, fontFamily,
          fontFamilyRow, binding_indent, justify, binding_letterSpacing, binding_marginHorizontal,
          binding_marginVertical, binding_paragraphSpacing, screen, screenRow, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only reachable through a break. id still holds the first missing id, resolved to its
    // resource name above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
