/*
 * Returns the activity's default view-model factory on each call, as a function object usable
 * wherever a factory producer is expected.
 */
package com.zentano.shuhe.ui.reader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ReaderViewModelFactory(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
