package com.zentano.shuhe.ui.common

/** Activities implementing this can show or hide the bottom navigation bar. */
interface BottomNavHost {
    fun setBottomNavVisible(visible: Boolean)
}
