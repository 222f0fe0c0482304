/*
 * Inflates the splash layout under the splash theme with Robolectric and checks that the brand
 * mark and background views both end up with a drawable.
 */
package com.zentano.shuhe.ui.splash

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySplashBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashLayoutTest {
    @Test
    fun splashLayoutBindsItsViewsFromTheLinkedResources() {
        // Wrapping the application in the splash theme lets theme attributes referenced by the
        // layout resolve during inflation.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Shuhe_Splash)
        val binding = ActivitySplashBinding.inflate(LayoutInflater.from(context))
        assertNotNull(binding.brandMark.drawable)
        assertNotNull(binding.splashBg.drawable)
    }
}
