/*
 * Gives typed access to the views of the typography dialog layout, so callers reach each control
 * through a field instead of repeated id lookups. Both inflate methods end in bind, which resolves
 * every required id in a fixed order and then calls the private constructor. The constructor is
 * reached only after all lookups succeed, and the first missing view makes bind throw instead. The
 * root must be a FrameLayout, and that same object is exposed both by getRoot and by the sheetRoot
 * field.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.zentano.shuhe.R;
import com.zentano.shuhe.ui.widget.BoundedScrollView;

public final class DialogTypographyBinding implements ViewBinding {
  /**
   * The view handed to bind; getRoot returns it, and it is the same object as sheetRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnAutoRead;

  @NonNull
  public final LinearLayout btnEye;

  @NonNull
  public final TextView btnTypographyDetails;

  @NonNull
  public final Chip chipLineCompact;

  @NonNull
  public final Chip chipLineLoose;

  @NonNull
  public final Chip chipLineNormal;

  @NonNull
  public final Chip chipTurnPage;

  @NonNull
  public final Chip chipTurnScroll;

  @NonNull
  public final ImageView iconAutoRead;

  @NonNull
  public final ImageView iconEye;

  @NonNull
  public final TextView labelAutoRead;

  @NonNull
  public final TextView labelEye;

  @NonNull
  public final SeekBar seekFontSize;

  @NonNull
  public final BoundedScrollView settingsScroll;

  @NonNull
  public final LinearLayout sheet;

  /**
   * Not found by id: bind casts the root itself into this field, so it and getRoot refer to one
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout sheetRoot;

  @NonNull
  public final LinearLayout themeRow;

  /**
   * Only bind calls this, after every lookup returned a view; it stores the references without
   * checking them again.
   */
  private DialogTypographyBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnAutoRead,
      @NonNull LinearLayout btnEye, @NonNull TextView btnTypographyDetails,
      @NonNull Chip chipLineCompact, @NonNull Chip chipLineLoose, @NonNull Chip chipLineNormal,
      @NonNull Chip chipTurnPage, @NonNull Chip chipTurnScroll, @NonNull ImageView iconAutoRead,
      @NonNull ImageView iconEye, @NonNull TextView labelAutoRead, @NonNull TextView labelEye,
      @NonNull SeekBar seekFontSize, @NonNull BoundedScrollView settingsScroll,
      @NonNull LinearLayout sheet, @NonNull FrameLayout sheetRoot, @NonNull LinearLayout themeRow) {
    this.rootView = rootView;
    this.btnAutoRead = btnAutoRead;
    this.btnEye = btnEye;
    this.btnTypographyDetails = btnTypographyDetails;
    this.chipLineCompact = chipLineCompact;
    this.chipLineLoose = chipLineLoose;
    this.chipLineNormal = chipLineNormal;
    this.chipTurnPage = chipTurnPage;
    this.chipTurnScroll = chipTurnScroll;
    this.iconAutoRead = iconAutoRead;
    this.iconEye = iconEye;
    this.labelAutoRead = labelAutoRead;
    this.labelEye = labelEye;
    this.seekFontSize = seekFontSize;
    this.settingsScroll = settingsScroll;
    this.sheet = sheet;
    this.sheetRoot = sheetRoot;
    this.themeRow = themeRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's own layout attributes get no container to build layout params
   * from, and the view is left unattached.
   */
  @NonNull
  public static DialogTypographyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTypographyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches separately below, so a non-null parent still supplies
    // layout params for the root while the attach step stays under this method's control.
    View root = inflater.inflate(R.layout.dialog_typography, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching first does not affect binding, since each lookup searches below root rather than
    // from the parent.
    return bind(root);
  }

  @NonNull
  public static DialogTypographyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so a break out of this block leaves id
    // naming the view that was missing; for example, if btnAutoRead and btnEye are found but
    // btnTypographyDetails is not, the exception names btnTypographyDetails and the later ids are
    // never searched.
    missingId: {
      id = R.id.btnAutoRead;
      LinearLayout btnAutoRead = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoRead == null) {
        break missingId;
      }

      id = R.id.btnEye;
      LinearLayout btnEye = ViewBindings.findChildViewById(rootView, id);
      if (btnEye == null) {
        break missingId;
      }

      id = R.id.btnTypographyDetails;
      TextView btnTypographyDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnTypographyDetails == null) {
        break missingId;
      }

      id = R.id.chipLineCompact;
      Chip chipLineCompact = ViewBindings.findChildViewById(rootView, id);
      if (chipLineCompact == null) {
        break missingId;
      }

      id = R.id.chipLineLoose;
      Chip chipLineLoose = ViewBindings.findChildViewById(rootView, id);
      if (chipLineLoose == null) {
        break missingId;
      }

      id = R.id.chipLineNormal;
      Chip chipLineNormal = ViewBindings.findChildViewById(rootView, id);
      if (chipLineNormal == null) {
        break missingId;
      }

      id = R.id.chipTurnPage;
      Chip chipTurnPage = ViewBindings.findChildViewById(rootView, id);
      if (chipTurnPage == null) {
        break missingId;
      }

      id = R.id.chipTurnScroll;
      Chip chipTurnScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipTurnScroll == null) {
        break missingId;
      }

      id = R.id.iconAutoRead;
      ImageView iconAutoRead = ViewBindings.findChildViewById(rootView, id);
      if (iconAutoRead == null) {
        break missingId;
      }

      id = R.id.iconEye;
      ImageView iconEye = ViewBindings.findChildViewById(rootView, id);
      if (iconEye == null) {
        break missingId;
      }

      id = R.id.labelAutoRead;
      TextView labelAutoRead = ViewBindings.findChildViewById(rootView, id);
      if (labelAutoRead == null) {
        break missingId;
      }

      id = R.id.labelEye;
      TextView labelEye = ViewBindings.findChildViewById(rootView, id);
      if (labelEye == null) {
        break missingId;
      }

      id = R.id.seekFontSize;
      SeekBar seekFontSize = ViewBindings.findChildViewById(rootView, id);
      if (seekFontSize == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      BoundedScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.sheet;
      LinearLayout sheet = ViewBindings.findChildViewById(rootView, id);
      if (sheet == null) {
        break missingId;
      }

      // Cast, not looked up: the root serves as sheetRoot, so a root that is not a FrameLayout
      // throws ClassCastException here, before themeRow is checked.
      FrameLayout sheetRoot = (FrameLayout) rootView;

      id = R.id.themeRow;
      LinearLayout themeRow = ViewBindings.findChildViewById(rootView, id);
      if (themeRow == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the root is cast again for the private rootView
      // field.
      return new DialogTypographyBinding((FrameLayout) rootView, btnAutoRead, btnEye,
          btnTypographyDetails, chipLineCompact, chipLineLoose, chipLineNormal, chipTurnPage,
          chipTurnScroll, iconAutoRead, iconEye, labelAutoRead, labelEye, seekFontSize,
          settingsScroll, sheet, sheetRoot, themeRow);
    }
    // getResourceName turns the numeric id into its full resource name so the message names the
    // required view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
