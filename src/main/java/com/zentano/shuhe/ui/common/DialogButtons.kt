package com.zentano.shuhe.ui.common

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R

/**
 * Converts a Material action button into this app's plain action pill, clearing the tints,
 * state animator, elevation and focus highlight of the built-in button styles.
 */
internal fun TextView.applyShuheDialogButtonAppearance() {
    // Use the exact app action-button drawable instead of MaterialButton's toolbar/pill styles.
    setBackgroundResource(R.drawable.bg_button)
    // Tint is cleared on the view, on the AppCompat support tint and on the drawable itself; any
    // one left set would recolor bg_button.
    setBackgroundTintList(null)
    (this as? AppCompatButton)?.supportBackgroundTintList = null
    background.setTintList(null)
    setTextColor(MaterialColors.getColor(this, R.attr.shuhe_ink))
    stateListAnimator = null
    elevation = 0f
    // defaultFocusHighlightEnabled exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        defaultFocusHighlightEnabled = false
    }
}

/**
 * Builds the dialog, then shows and styles it in the AlertDialog overload.
 */
fun MaterialAlertDialogBuilder.showWithShuheButtons(): AlertDialog = create().showWithShuheButtons()

/**
 * The dialog buttons only exist once [show] has run. Show first, then style every existing action.
 */
fun AlertDialog.showWithShuheButtons(): AlertDialog {
    show()
    listOf(
        AlertDialog.BUTTON_POSITIVE,
        AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL,
    ).forEach { which ->
        getButton(which)?.applyShuheDialogButtonAppearance()
    }
    return this
}

/**
 * Falls back to white when shuhe_paper doesn't resolve. The radius is in px: 4dp at density 3.0 is
 * 12px.
 */
fun AlertDialog.applyShuhePaperSurface(
    activity: Activity,
    radiusDp: Int = 4,
) {
    val surface = MaterialColors.getColor(activity, R.attr.shuhe_paper, Color.WHITE)
    val radius = radiusDp * activity.resources.displayMetrics.density
    window?.setBackgroundDrawable(
        GradientDrawable().apply {
            setColor(surface)
            cornerRadius = radius
        },
    )
}
