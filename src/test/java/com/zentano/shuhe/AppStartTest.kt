/*
 * Launches the manifest's launcher activity and holds it on Robolectric's paused main looper until
 * the clock moves 1800 ms. It then replays the intent the launcher started into a fresh
 * MainActivity. Bottom navigation, the selected shelf tab and the SHELF fragment are checked
 * before the window is drawn to a PNG.
 */
package com.zentano.shuhe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.zentano.shuhe.ui.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: launches the manifest's launcher activity, lets the splash hold pass,
 * follows it to the main screen and saves that screen as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStartTest {

    @Test
    fun launcherShowsSplashThenMainScreenWithBottomNavigation() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ShuheApp)
        // single() fails the test if the manifest declares no launcher activity, or more than one.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName),
            0,
        ).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launcher.name) as Class<out Activity>

        val splash = Robolectric.buildActivity(launcherClass).setup().windowFocusChanged(true)
        // idle() runs only tasks that are already due, so anything the splash posted with a delay
        // is still pending here.
        shadowOf(Looper.getMainLooper()).idle()
        // Still holding the mark.
        assertFalse(splash.get().isFinishing)
        // Moving the looper clock forward 1800 ms lets the delayed hand-off run, which finishes
        // the splash and starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertTrue(splash.get().isFinishing)
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_RESUME_READING, false))

        // Robolectric only records the started intent, so it is passed in here to carry the resume
        // extra into MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        val nav = main.get().findViewById<View>(R.id.bottomNav)!!
        assertTrue(nav.isShown)
        assertTrue(main.get().findViewById<View>(R.id.navShelf)!!.isSelected)
        assertNotNull(main.get().supportFragmentManager.findFragmentByTag("SHELF"))

        val decor = main.get().window.decorView
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers set; native
        // graphics mode makes draw render real pixels.
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        val file = File("target/screenshots/start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
