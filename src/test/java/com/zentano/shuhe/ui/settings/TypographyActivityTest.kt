/*
 * Checks that the typography screen saves every control change to TypographyStore and reflects
 * saved values. Tests open the activity and drive its seek bars, switches, font picker,
 * screen-mode list and reset menu. They read the store back after each action. Screen mode is
 * checked across recreate(), since the mono chrome appears only on the new instance.
 */
package com.zentano.shuhe.ui.settings

import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.zentano.shuhe.R
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.saveScreenshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class TypographyActivityTest {
    /**
     * A getter, so every access builds a new TypographyStore and load() reads what has been saved
     * so far.
     */
    private val store get() = TypographyStore(RuntimeEnvironment.getApplication())

    private fun open(): ActivityController<TypographyActivity> =
        Robolectric.buildActivity(TypographyActivity::class.java, TypographyActivity.intent(RuntimeEnvironment.getApplication())).setup()

    /**
     * Returns the slider row's root; its seek bar and value label are found inside it.
     */
    private fun slider(activity: TypographyActivity, id: Int) = activity.findViewById<View>(id)!!

    @Test
    fun slidersAndSwitchesSaveEveryChange() {
        val activity = open().get()
        val margin = slider(activity, R.id.marginHorizontal)
        val bar = margin.findViewById<SeekBar>(R.id.seekBar)!!
        // Calls the seek bar's listener directly with fromUser true, as a drag would.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 40, true)
        assertEquals("40 dp", margin.findViewById<TextView>(R.id.value)!!.text.toString())
        val indent = slider(activity, R.id.indent).findViewById<SeekBar>(R.id.seekBar)!!
        // Progress 2 on the indent slider is saved as an indent of 1f, as asserted below.
        shadowOf(indent).onSeekBarChangeListener.onProgressChanged(indent, 2, true)
        val justify = activity.findViewById<MaterialSwitch>(R.id.justify)!!
        val wasJustified = justify.isChecked
        justify.performClick()
        // Read without idling, so these changes must already be saved when each listener returns.
        val saved = store.load()
        assertEquals(40, saved.marginHorizontal)
        assertEquals(1f, saved.indent)
        assertEquals(!wasJustified, saved.justify)
        // Advances the main looper clock 500 ms so delayed work posted by the changes runs before
        // the screenshot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        saveScreenshot(activity, "typography")
    }

    @Test
    fun fontRowPicksThroughFontPicker() {
        val activity = open().get()
        activity.findViewById<View>(R.id.fontFamilyRow)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The page answers through its bridge, as font-picker.html does on a tap.
        val bridge = shadowOf(dialog.findViewById<WebView>(R.id.fontList)).getJavascriptInterface("ShuheFontBridge")
        bridge.javaClass.getMethod("pick", String::class.java).invoke(bridge, TypographyPrefs.FONT_IDS.last())
        idleUntil { !dialog.isShowing }
        // The last font id is saved and the row shows the fangsong label.
        assertEquals(TypographyPrefs.FONT_IDS.last(), store.load().fontFamily)
        assertEquals(activity.getString(R.string.font_fangsong), activity.findViewById<TextView>(R.id.fontFamily)!!.text.toString())
    }

    @Test
    fun monoScreenModeRecreatesIntoMonoChrome() {
        val controller = open()
        assertFalse(controller.get().monochromeUi)
        controller.get().findViewById<View>(R.id.screenRow)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The row is chosen by its index in SCREEN_IDS, so the dialog's items must follow that
        // order.
        dialog.listView.performItemClick(null, TypographyPrefs.SCREEN_IDS.indexOf(TypographyPrefs.SCREEN_MONO), 0)
        assertEquals(TypographyPrefs.SCREEN_MONO, store.load().screen)
        // The mono chrome is read at creation, so only the recreated activity reports
        // monochromeUi.
        controller.recreate()
        assertTrue(controller.get().monochromeUi)
        assertEquals(controller.get().getString(R.string.screen_mono), controller.get().findViewById<TextView>(R.id.screen)!!.text.toString())
    }

    @Test
    fun resetFromTheMenuRestoresTheDefaults() {
        // Non-default values are stored first so the reset has something to restore.
        store.save(store.load().copy(marginHorizontal = 80, bold = false))
        val activity = open().get()
        activity.onMenuItemSelectedFromToolbar()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // Polls because the reset may finish after the click returns.
        assertTrue(idleUntil { store.load() == store.defaults })
    }

    private fun TypographyActivity.onMenuItemSelectedFromToolbar() {
        val toolbar = findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)!!
        // performIdentifierAction only returns false when the item is missing, so its presence is
        // asserted first.
        assertTrue(toolbar.menu.findItem(R.id.actionReset) != null)
        toolbar.menu.performIdentifierAction(R.id.actionReset, 0)
    }
}
