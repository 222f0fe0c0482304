/*
 * Ties each top navigation tab to the view ids of its button, icon and label, the drawables for
 * its idle and active states, and its description string.
 */
package com.zentano.shuhe.ui.common

import com.zentano.shuhe.R

/** Top-level navigation tabs with their view ids, icons and descriptions. */
enum class TopTab(
    val buttonId: Int,
    val iconId: Int,
    val labelId: Int,
    val iconIdle: Int,
    val iconActive: Int,
    val descriptionId: Int,
) {
    /**
     * Switches from the outline drawable to the filled one when active.
     */
    SHELF(
        buttonId = R.id.navShelf,
        iconId = R.id.navShelfIcon,
        labelId = R.id.navShelfLabel,
        iconIdle = R.drawable.ic_nav_shelf,
        iconActive = R.drawable.ic_nav_shelf_filled,
        descriptionId = R.string.nav_shelf_description,
    ),
    HIGHLIGHTS(
        buttonId = R.id.navHighlights,
        iconId = R.id.navHighlightsIcon,
        labelId = R.id.navHighlightsLabel,
        iconIdle = R.drawable.ic_nav_highlight,
        iconActive = R.drawable.ic_nav_highlight_filled,
        descriptionId = R.string.nav_highlights_description,
    ),
    /**
     * Both icon fields point to the same drawable, so this tab's icon looks the same whether idle
     * or active.
     */
    CONFIG(
        buttonId = R.id.navConfig,
        iconId = R.id.navConfigIcon,
        labelId = R.id.navConfigLabel,
        iconIdle = R.drawable.ic_nav_config,
        iconActive = R.drawable.ic_nav_config,
        descriptionId = R.string.nav_config_description,
    ),
}
