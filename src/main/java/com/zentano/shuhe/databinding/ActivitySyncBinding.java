/*
 * Binds the sync screen's inflated layout to one object whose public final fields point at the
 * child views the screen uses, so callers reach each control without their own lookups. Control
 * runs from either inflate overload through the layout inflater, then optional attachment to a
 * parent, then bind; callers holding an already inflated view can call bind directly. bind looks
 * up each id in a fixed order and stops at the first one that is not found, and only a complete
 * set of views reaches the private constructor. An instance holds only view references, and
 * getRoot hands back the view that bind received.
 */
package com.zentano.shuhe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.zentano.shuhe.R;
import com.zentano.shuhe.ui.common.SegmentChip;
import com.zentano.shuhe.ui.common.SegmentedGroup;

public final class ActivitySyncBinding implements ViewBinding {
    /**
     * The view handed to bind, kept private and exposed only through getRoot. bind casts it to
     * LinearLayout, so a layout whose root is any other class fails there with a
     * ClassCastException once every child lookup has succeeded.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final LinearLayout actionBar;
    @NonNull public final View actionBarDivider;
    @NonNull public final AppCompatButton btnDavConflicts;
    @NonNull public final TextView btnDavDetails;
    @NonNull public final TextView btnDavHistory;
    @NonNull public final AppCompatButton btnNoteConflicts;
    @NonNull public final TextView btnNoteDetails;
    @NonNull public final TextView btnNoteHistory;
    @NonNull public final ImageView btnRevealNoteToken;
    @NonNull public final ImageView btnRevealPassword;
    @NonNull public final TextView btnSync;
    @NonNull public final TextView btnTest;
    @NonNull public final MaterialCheckBox chipBooks;
    @NonNull public final MaterialCheckBox chipHighlights;
    @NonNull public final MaterialCheckBox chipLog;
    @NonNull public final MaterialCheckBox chipProgress;
    @NonNull public final EditText editAccount;
    @NonNull public final EditText editNoteToken;
    @NonNull public final EditText editNoteUrl;
    @NonNull public final EditText editPassword;
    @NonNull public final EditText editRoot;
    @NonNull public final EditText editUrl;
    @NonNull public final LinearLayout libraryPanel;
    @NonNull public final LinearLayout noteDetails;
    @NonNull public final LinearLayout notePanel;
    @NonNull public final LinearLayout scopeSection;
    @NonNull public final View segmentThumb;
    @NonNull public final SegmentChip sourceCustom;
    @NonNull public final SegmentChip sourceNote;
    @NonNull public final MaterialSwitch switchEnabled;
    @NonNull public final MaterialSwitch switchNoteEnabled;
    @NonNull public final MaterialSwitch switchTypography;
    @NonNull public final ScrollView syncScroll;
    @NonNull public final LinearLayout tabBar;
    @NonNull public final FrameLayout tabLibrary;
    @NonNull public final FrameLayout tabNote;
    @NonNull public final MaterialToolbar toolbar;
    @NonNull public final TextView txtDavFeedback;
    @NonNull public final TextView txtLastResult;
    @NonNull public final TextView txtNoteFeedback;
    @NonNull public final TextView txtNoteLast;
    @NonNull public final TextView txtNoteStatus;
    @NonNull public final TextView txtStatus;
    @NonNull public final LinearLayout webdavCustomFields;
    @NonNull public final LinearLayout webdavForm;
    @NonNull public final SegmentedGroup webdavSourceGroup;

    /**
     * Private, so bind is the only way to create an instance, and every argument has already been
     * checked for null there.
     */
    private ActivitySyncBinding(@NonNull LinearLayout rootView,
        @NonNull LinearLayout actionBar,
        @NonNull View actionBarDivider,
        @NonNull AppCompatButton btnDavConflicts,
        @NonNull TextView btnDavDetails,
        @NonNull TextView btnDavHistory,
        @NonNull AppCompatButton btnNoteConflicts,
        @NonNull TextView btnNoteDetails,
        @NonNull TextView btnNoteHistory,
        @NonNull ImageView btnRevealNoteToken,
        @NonNull ImageView btnRevealPassword,
        @NonNull TextView btnSync,
        @NonNull TextView btnTest,
        @NonNull MaterialCheckBox chipBooks,
        @NonNull MaterialCheckBox chipHighlights,
        @NonNull MaterialCheckBox chipLog,
        @NonNull MaterialCheckBox chipProgress,
        @NonNull EditText editAccount,
        @NonNull EditText editNoteToken,
        @NonNull EditText editNoteUrl,
        @NonNull EditText editPassword,
        @NonNull EditText editRoot,
        @NonNull EditText editUrl,
        @NonNull LinearLayout libraryPanel,
        @NonNull LinearLayout noteDetails,
        @NonNull LinearLayout notePanel,
        @NonNull LinearLayout scopeSection,
        @NonNull View segmentThumb,
        @NonNull SegmentChip sourceCustom,
        @NonNull SegmentChip sourceNote,
        @NonNull MaterialSwitch switchEnabled,
        @NonNull MaterialSwitch switchNoteEnabled,
        @NonNull MaterialSwitch switchTypography,
        @NonNull ScrollView syncScroll,
        @NonNull LinearLayout tabBar,
        @NonNull FrameLayout tabLibrary,
        @NonNull FrameLayout tabNote,
        @NonNull MaterialToolbar toolbar,
        @NonNull TextView txtDavFeedback,
        @NonNull TextView txtLastResult,
        @NonNull TextView txtNoteFeedback,
        @NonNull TextView txtNoteLast,
        @NonNull TextView txtNoteStatus,
        @NonNull TextView txtStatus,
        @NonNull LinearLayout webdavCustomFields,
        @NonNull LinearLayout webdavForm,
        @NonNull SegmentedGroup webdavSourceGroup) {
        // Plain stores in parameter order. The call in bind must keep the same order as this
        // parameter list. Many neighbouring parameters share a type, such as btnDavDetails and
        // btnDavHistory, which are both TextView, so swapping two of them would still compile but
        // would wire the wrong view to a field.
        this.rootView = rootView;
        this.actionBar = actionBar;
        this.actionBarDivider = actionBarDivider;
        this.btnDavConflicts = btnDavConflicts;
        this.btnDavDetails = btnDavDetails;
        this.btnDavHistory = btnDavHistory;
        this.btnNoteConflicts = btnNoteConflicts;
        this.btnNoteDetails = btnNoteDetails;
        this.btnNoteHistory = btnNoteHistory;
        this.btnRevealNoteToken = btnRevealNoteToken;
        this.btnRevealPassword = btnRevealPassword;
        this.btnSync = btnSync;
        this.btnTest = btnTest;
        this.chipBooks = chipBooks;
        this.chipHighlights = chipHighlights;
        this.chipLog = chipLog;
        this.chipProgress = chipProgress;
        this.editAccount = editAccount;
        this.editNoteToken = editNoteToken;
        this.editNoteUrl = editNoteUrl;
        this.editPassword = editPassword;
        this.editRoot = editRoot;
        this.editUrl = editUrl;
        this.libraryPanel = libraryPanel;
        this.noteDetails = noteDetails;
        this.notePanel = notePanel;
        this.scopeSection = scopeSection;
        this.segmentThumb = segmentThumb;
        this.sourceCustom = sourceCustom;
        this.sourceNote = sourceNote;
        this.switchEnabled = switchEnabled;
        this.switchNoteEnabled = switchNoteEnabled;
        this.switchTypography = switchTypography;
        this.syncScroll = syncScroll;
        this.tabBar = tabBar;
        this.tabLibrary = tabLibrary;
        this.tabNote = tabNote;
        this.toolbar = toolbar;
        this.txtDavFeedback = txtDavFeedback;
        this.txtLastResult = txtLastResult;
        this.txtNoteFeedback = txtNoteFeedback;
        this.txtNoteLast = txtNoteLast;
        this.txtNoteStatus = txtNoteStatus;
        this.txtStatus = txtStatus;
        this.webdavCustomFields = webdavCustomFields;
        this.webdavForm = webdavForm;
        this.webdavSourceGroup = webdavSourceGroup;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the same object on every call. After inflate(inflater) this is the freshly
        // inflated layout root, not yet attached to any parent.
        return rootView;
    }

    @NonNull
    public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and false, the layout is inflated standalone. The root's layout_
        // attributes then have no parent to build layout params from, and the caller must attach
        // the returned root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false here, even when attachToParent is true. A non-null parent still
        // supplies layout params for the root, while attaching happens separately through addView
        // below. Because of this, the view returned here is always the layout root rather than the
        // parent, which the inflater returns when it attaches on its own.
        View root = inflater.inflate(R.layout.activity_sync, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true. With a null parent this
            // line throws NullPointerException before any binding takes place.
            parent.addView(root);
        }
        // Runs after addView. If the layout lacks one of the ids, the root is already inside the
        // parent when bind throws.
        return bind(root);
    }

    @NonNull
    public static ActivitySyncBinding bind(@NonNull View rootView) {
        // A missing view leaves the block with its id kept for the error message.
        int id;
        // Lookups run top to bottom in this fixed order, and the first null ends the block. For
        // example, if both btnSync and toolbar are absent, id still holds btnSync's value when the
        // block is left, so only btnSync is reported.
        missingId: {
            id = R.id.actionBar;
            // findChildViewById searches the children of rootView and their descendants, not
            // rootView itself, and returns null when rootView is not a ViewGroup. In that case
            // this first lookup already leaves the block and the message names actionBar. The
            // result type is inferred from the variable, so a view with this id but an unrelated
            // class throws ClassCastException here instead of yielding null.
            LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
            if (actionBar == null) {
                break missingId;
            }

            id = R.id.actionBarDivider;
            // Declared as plain View, so any view class carrying this id is accepted.
            View actionBarDivider = ViewBindings.findChildViewById(rootView, id);
            if (actionBarDivider == null) {
                break missingId;
            }

            id = R.id.btnDavConflicts;
            // The declared class only has to match or be a supertype of the view's real class.
            // This one must be an AppCompatButton, while the two lookups after it accept any
            // TextView subclass.
            AppCompatButton btnDavConflicts = ViewBindings.findChildViewById(rootView, id);
            if (btnDavConflicts == null) {
                break missingId;
            }

            id = R.id.btnDavDetails;
            TextView btnDavDetails = ViewBindings.findChildViewById(rootView, id);
            if (btnDavDetails == null) {
                break missingId;
            }

            id = R.id.btnDavHistory;
            TextView btnDavHistory = ViewBindings.findChildViewById(rootView, id);
            if (btnDavHistory == null) {
                break missingId;
            }

            id = R.id.btnNoteConflicts;
            AppCompatButton btnNoteConflicts = ViewBindings.findChildViewById(rootView, id);
            if (btnNoteConflicts == null) {
                break missingId;
            }

            id = R.id.btnNoteDetails;
            TextView btnNoteDetails = ViewBindings.findChildViewById(rootView, id);
            if (btnNoteDetails == null) {
                break missingId;
            }

            id = R.id.btnNoteHistory;
            TextView btnNoteHistory = ViewBindings.findChildViewById(rootView, id);
            if (btnNoteHistory == null) {
                break missingId;
            }

            id = R.id.btnRevealNoteToken;
            ImageView btnRevealNoteToken = ViewBindings.findChildViewById(rootView, id);
            if (btnRevealNoteToken == null) {
                break missingId;
            }

            id = R.id.btnRevealPassword;
            ImageView btnRevealPassword = ViewBindings.findChildViewById(rootView, id);
            if (btnRevealPassword == null) {
                break missingId;
            }

            id = R.id.btnSync;
            TextView btnSync = ViewBindings.findChildViewById(rootView, id);
            if (btnSync == null) {
                break missingId;
            }

            id = R.id.btnTest;
            TextView btnTest = ViewBindings.findChildViewById(rootView, id);
            if (btnTest == null) {
                break missingId;
            }

            id = R.id.chipBooks;
            MaterialCheckBox chipBooks = ViewBindings.findChildViewById(rootView, id);
            if (chipBooks == null) {
                break missingId;
            }

            id = R.id.chipHighlights;
            MaterialCheckBox chipHighlights = ViewBindings.findChildViewById(rootView, id);
            if (chipHighlights == null) {
                break missingId;
            }

            id = R.id.chipLog;
            MaterialCheckBox chipLog = ViewBindings.findChildViewById(rootView, id);
            if (chipLog == null) {
                break missingId;
            }

            id = R.id.chipProgress;
            MaterialCheckBox chipProgress = ViewBindings.findChildViewById(rootView, id);
            if (chipProgress == null) {
                break missingId;
            }

            id = R.id.editAccount;
            // The six EditText lookups from here on all use the same type. Reordering them changes
            // only which id is reported when more than one is absent.
            EditText editAccount = ViewBindings.findChildViewById(rootView, id);
            if (editAccount == null) {
                break missingId;
            }

            id = R.id.editNoteToken;
            EditText editNoteToken = ViewBindings.findChildViewById(rootView, id);
            if (editNoteToken == null) {
                break missingId;
            }

            id = R.id.editNoteUrl;
            EditText editNoteUrl = ViewBindings.findChildViewById(rootView, id);
            if (editNoteUrl == null) {
                break missingId;
            }

            id = R.id.editPassword;
            EditText editPassword = ViewBindings.findChildViewById(rootView, id);
            if (editPassword == null) {
                break missingId;
            }

            id = R.id.editRoot;
            EditText editRoot = ViewBindings.findChildViewById(rootView, id);
            if (editRoot == null) {
                break missingId;
            }

            id = R.id.editUrl;
            EditText editUrl = ViewBindings.findChildViewById(rootView, id);
            if (editUrl == null) {
                break missingId;
            }

            id = R.id.libraryPanel;
            LinearLayout libraryPanel = ViewBindings.findChildViewById(rootView, id);
            if (libraryPanel == null) {
                break missingId;
            }

            id = R.id.noteDetails;
            LinearLayout noteDetails = ViewBindings.findChildViewById(rootView, id);
            if (noteDetails == null) {
                break missingId;
            }

            id = R.id.notePanel;
            LinearLayout notePanel = ViewBindings.findChildViewById(rootView, id);
            if (notePanel == null) {
                break missingId;
            }

            id = R.id.scopeSection;
            LinearLayout scopeSection = ViewBindings.findChildViewById(rootView, id);
            if (scopeSection == null) {
                break missingId;
            }

            id = R.id.segmentThumb;
            // Typed as plain View like actionBarDivider, so any class of view with this id passes.
            View segmentThumb = ViewBindings.findChildViewById(rootView, id);
            if (segmentThumb == null) {
                break missingId;
            }

            id = R.id.sourceCustom;
            // SegmentChip is a project class. The view with this id must be a SegmentChip or a
            // subclass of it, or the assignment throws ClassCastException.
            SegmentChip sourceCustom = ViewBindings.findChildViewById(rootView, id);
            if (sourceCustom == null) {
                break missingId;
            }

            id = R.id.sourceNote;
            SegmentChip sourceNote = ViewBindings.findChildViewById(rootView, id);
            if (sourceNote == null) {
                break missingId;
            }

            id = R.id.switchEnabled;
            MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
            if (switchEnabled == null) {
                break missingId;
            }

            id = R.id.switchNoteEnabled;
            MaterialSwitch switchNoteEnabled = ViewBindings.findChildViewById(rootView, id);
            if (switchNoteEnabled == null) {
                break missingId;
            }

            id = R.id.switchTypography;
            MaterialSwitch switchTypography = ViewBindings.findChildViewById(rootView, id);
            if (switchTypography == null) {
                break missingId;
            }

            id = R.id.syncScroll;
            ScrollView syncScroll = ViewBindings.findChildViewById(rootView, id);
            if (syncScroll == null) {
                break missingId;
            }

            id = R.id.tabBar;
            LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
            if (tabBar == null) {
                break missingId;
            }

            id = R.id.tabLibrary;
            FrameLayout tabLibrary = ViewBindings.findChildViewById(rootView, id);
            if (tabLibrary == null) {
                break missingId;
            }

            id = R.id.tabNote;
            FrameLayout tabNote = ViewBindings.findChildViewById(rootView, id);
            if (tabNote == null) {
                break missingId;
            }

            id = R.id.toolbar;
            // toolbar is matched by id only, so a view with this id anywhere in the tree satisfies
            // it, not just one inside actionBar. findChildViewById returns the first match it
            // reaches.
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.txtDavFeedback;
            TextView txtDavFeedback = ViewBindings.findChildViewById(rootView, id);
            if (txtDavFeedback == null) {
                break missingId;
            }

            id = R.id.txtLastResult;
            TextView txtLastResult = ViewBindings.findChildViewById(rootView, id);
            if (txtLastResult == null) {
                break missingId;
            }

            id = R.id.txtNoteFeedback;
            TextView txtNoteFeedback = ViewBindings.findChildViewById(rootView, id);
            if (txtNoteFeedback == null) {
                break missingId;
            }

            id = R.id.txtNoteLast;
            TextView txtNoteLast = ViewBindings.findChildViewById(rootView, id);
            if (txtNoteLast == null) {
                break missingId;
            }

            id = R.id.txtNoteStatus;
            TextView txtNoteStatus = ViewBindings.findChildViewById(rootView, id);
            if (txtNoteStatus == null) {
                break missingId;
            }

            id = R.id.txtStatus;
            TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
            if (txtStatus == null) {
                break missingId;
            }

            id = R.id.webdavCustomFields;
            LinearLayout webdavCustomFields = ViewBindings.findChildViewById(rootView, id);
            if (webdavCustomFields == null) {
                break missingId;
            }

            id = R.id.webdavForm;
            LinearLayout webdavForm = ViewBindings.findChildViewById(rootView, id);
            if (webdavForm == null) {
                break missingId;
            }

            id = R.id.webdavSourceGroup;
            // Last lookup. Even if it alone fails, no binding is returned, and the message names
            // webdavSourceGroup although every earlier view was found.
            SegmentedGroup webdavSourceGroup = ViewBindings.findChildViewById(rootView, id);
            if (webdavSourceGroup == null) {
                break missingId;
            }

            // Reached only when all lookups above succeeded. The arguments follow the
            // constructor's parameter order exactly, with rootView first.
            return new ActivitySyncBinding((LinearLayout) rootView, actionBar, actionBarDivider,
                btnDavConflicts, btnDavDetails, btnDavHistory, btnNoteConflicts, btnNoteDetails,
                btnNoteHistory, btnRevealNoteToken, btnRevealPassword, btnSync, btnTest, chipBooks,
                chipHighlights, chipLog, chipProgress, editAccount, editNoteToken, editNoteUrl,
                editPassword, editRoot, editUrl, libraryPanel, noteDetails, notePanel, scopeSection,
                segmentThumb, sourceCustom, sourceNote, switchEnabled, switchNoteEnabled,
                switchTypography, syncScroll, tabBar, tabLibrary, tabNote, toolbar, txtDavFeedback,
                txtLastResult, txtNoteFeedback, txtNoteLast, txtNoteStatus, txtStatus,
                webdavCustomFields, webdavForm, webdavSourceGroup);
        }
        // Turns the numeric id into its package:type/entry name, such as
        // com.zentano.shuhe:id/btnSync, so the message names the layout element.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is unchecked, so the failure passes through inflate and bind
        // without a throws clause. No half-filled binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
