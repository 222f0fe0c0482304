/*
 * Turns the activity_reader layout into typed references to the 24 required children of its
 * FrameLayout root, among them a ReaderWebView, a SeekBar, several ImageView and ImageButton
 * controls and two untyped View elements. inflate builds the tree from that layout and passes the
 * root to bind. bind looks every child up by id, in alphabetical order of the id names, and only
 * then calls the private constructor, so a binding object exists only when all 24 were found. The
 * fields are final and set once, and getRoot returns the FrameLayout the tree hangs from.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentano.shuhe.R;
import com.zentano.shuhe.ui.reader.ReaderWebView;

public final class ActivityReaderBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the given view to FrameLayout, so the layout's root
   * must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout autoFooter;

  @NonNull
  public final LinearLayout bottomBar;

  /**
   * Declared as plain View, so only View methods are available through it without a cast;
   * flashOverlay is held the same way.
   */
  @NonNull
  public final View bottomBarDivider;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnBookInfo;

  /**
   * Held as a LinearLayout despite the btn prefix; the field, the constructor parameter and the
   * lookup in bind all use that type, so changing the layout's element type means changing all
   * three.
   */
  @NonNull
  public final LinearLayout btnCoReading;

  @NonNull
  public final LinearLayout btnHighlights;

  @NonNull
  public final TextView btnNextChapter;

  @NonNull
  public final TextView btnPrevChapter;

  @NonNull
  public final LinearLayout btnToc;

  @NonNull
  public final LinearLayout btnTypography;

  @NonNull
  public final View flashOverlay;

  @NonNull
  public final ImageView iconCoReading;

  @NonNull
  public final ImageView iconFooterUp;

  @NonNull
  public final ImageView iconHighlights;

  @NonNull
  public final ImageView iconToc;

  @NonNull
  public final ImageView iconTypography;

  @NonNull
  public final TextView loading;

  @NonNull
  public final SeekBar seekProgress;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView txtChapter;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final TextView txtProgressPreview;

  /**
   * Typed as the app's own ReaderWebView, so its methods can be called without casting.
   */
  @NonNull
  public final ReaderWebView webView;

  /**
   * The call at the end of bind passes views by position; several parameters share the
   * LinearLayout, TextView or ImageView types, so swapping two of the same type still compiles but
   * binds the wrong view.
   */
  private ActivityReaderBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout autoFooter, @NonNull LinearLayout bottomBar,
      @NonNull View bottomBarDivider, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnBookInfo, @NonNull LinearLayout btnCoReading,
      @NonNull LinearLayout btnHighlights, @NonNull TextView btnNextChapter,
      @NonNull TextView btnPrevChapter, @NonNull LinearLayout btnToc,
      @NonNull LinearLayout btnTypography, @NonNull View flashOverlay,
      @NonNull ImageView iconCoReading, @NonNull ImageView iconFooterUp,
      @NonNull ImageView iconHighlights, @NonNull ImageView iconToc,
      @NonNull ImageView iconTypography, @NonNull TextView loading, @NonNull SeekBar seekProgress,
      @NonNull LinearLayout topBar, @NonNull TextView txtChapter, @NonNull TextView txtFooter,
      @NonNull TextView txtProgressPreview, @NonNull ReaderWebView webView) {
    this.rootView = rootView;
    this.autoFooter = autoFooter;
    this.bottomBar = bottomBar;
    this.bottomBarDivider = bottomBarDivider;
    this.btnBack = btnBack;
    this.btnBookInfo = btnBookInfo;
    this.btnCoReading = btnCoReading;
    this.btnHighlights = btnHighlights;
    this.btnNextChapter = btnNextChapter;
    this.btnPrevChapter = btnPrevChapter;
    this.btnToc = btnToc;
    this.btnTypography = btnTypography;
    this.flashOverlay = flashOverlay;
    this.iconCoReading = iconCoReading;
    this.iconFooterUp = iconFooterUp;
    this.iconHighlights = iconHighlights;
    this.iconToc = iconToc;
    this.iconTypography = iconTypography;
    this.loading = loading;
    this.seekProgress = seekProgress;
    this.topBar = topBar;
    this.txtChapter = txtChapter;
    this.txtFooter = txtFooter;
    this.txtProgressPreview = txtProgressPreview;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's layout params from the XML are not applied and the view stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: parent only supplies layout params, addView below
    // attaches, and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a child is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // Looks up each required child; leaves the block with the id of the first missing one.
    int id;
    // If both btnToc and webView are absent, the btnToc check breaks first with id still set to
    // R.id.btnToc, so webView is never searched and the message names btnToc.
    missingId: {
      id = R.id.autoFooter;
      // Each typed assignment is an unchecked cast of the found view; if the layout gives
      // autoFooter another class, this line throws ClassCastException rather than the missing-view
      // error.
      LinearLayout autoFooter = ViewBindings.findChildViewById(rootView, id);
      if (autoFooter == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.bottomBarDivider;
      View bottomBarDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarDivider == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBookInfo;
      ImageButton btnBookInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnBookInfo == null) {
        break missingId;
      }

      id = R.id.btnCoReading;
      LinearLayout btnCoReading = ViewBindings.findChildViewById(rootView, id);
      if (btnCoReading == null) {
        break missingId;
      }

      id = R.id.btnHighlights;
      LinearLayout btnHighlights = ViewBindings.findChildViewById(rootView, id);
      if (btnHighlights == null) {
        break missingId;
      }

      id = R.id.btnNextChapter;
      TextView btnNextChapter = ViewBindings.findChildViewById(rootView, id);
      if (btnNextChapter == null) {
        break missingId;
      }

      id = R.id.btnPrevChapter;
      TextView btnPrevChapter = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevChapter == null) {
        break missingId;
      }

      id = R.id.btnToc;
      LinearLayout btnToc = ViewBindings.findChildViewById(rootView, id);
      if (btnToc == null) {
        break missingId;
      }

      id = R.id.btnTypography;
      LinearLayout btnTypography = ViewBindings.findChildViewById(rootView, id);
      if (btnTypography == null) {
        break missingId;
      }

      id = R.id.flashOverlay;
      View flashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (flashOverlay == null) {
        break missingId;
      }

      id = R.id.iconCoReading;
      ImageView iconCoReading = ViewBindings.findChildViewById(rootView, id);
      if (iconCoReading == null) {
        break missingId;
      }

      id = R.id.iconFooterUp;
      ImageView iconFooterUp = ViewBindings.findChildViewById(rootView, id);
      if (iconFooterUp == null) {
        break missingId;
      }

      id = R.id.iconHighlights;
      ImageView iconHighlights = ViewBindings.findChildViewById(rootView, id);
      if (iconHighlights == null) {
        break missingId;
      }

      id = R.id.iconToc;
      ImageView iconToc = ViewBindings.findChildViewById(rootView, id);
      if (iconToc == null) {
        break missingId;
      }

      id = R.id.iconTypography;
      ImageView iconTypography = ViewBindings.findChildViewById(rootView, id);
      if (iconTypography == null) {
        break missingId;
      }

      id = R.id.loading;
      TextView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.seekProgress;
      SeekBar seekProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekProgress == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txtChapter;
      TextView txtChapter = ViewBindings.findChildViewById(rootView, id);
      if (txtChapter == null) {
        break missingId;
      }

      id = R.id.txtFooter;
      TextView txtFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtFooter == null) {
        break missingId;
      }

      id = R.id.txtProgressPreview;
      TextView txtProgressPreview = ViewBindings.findChildViewById(rootView, id);
      if (txtProgressPreview == null) {
        break missingId;
      }

      id = R.id.webView;
      // Last lookup; getting past it means all 24 ids resolved.
      ReaderWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root cast runs only after every lookup, so a root that is not a FrameLayout is
      // reported only when no child is missing.
      return new ActivityReaderBinding((FrameLayout) rootView, autoFooter, bottomBar,
          bottomBarDivider, btnBack, btnBookInfo, btnCoReading, btnHighlights, btnNextChapter,
          btnPrevChapter, btnToc, btnTypography, flashOverlay, iconCoReading, iconFooterUp,
          iconHighlights, iconToc, iconTypography, loading, seekProgress, topBar, txtChapter,
          txtFooter, txtProgressPreview, webView);
    }
    // Reached only by a break; getResourceName converts the stored id to a name of the form
    // package:id/entry, so a missing table-of-contents view gives a message ending in id/btnToc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
