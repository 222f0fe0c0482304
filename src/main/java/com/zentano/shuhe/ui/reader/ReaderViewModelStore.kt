/*
 * Returns the activity's view-model store on each call, as a function object for store producers.
 */
package com.zentano.shuhe.ui.reader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ReaderViewModelStore(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
