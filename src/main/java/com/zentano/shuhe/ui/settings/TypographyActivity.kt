/*
 * Settings screen that loads typography preferences once, shows each one in a row and writes every
 * edit straight back to the store. Each control's listener copies the current prefs with one field
 * changed and hands the copy to save, so later edits build on earlier ones. render fills every row
 * from prefs and re-attaches the listeners; it runs on create and again after a font pick.
 * Choosing a screen mode or resetting calls recreate instead, and onCreate then reloads the values
 * from the store.
 */
package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.SeekBar
import androidx.core.view.WindowCompat
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.data.FontCatalog
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.model.FontRef
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.databinding.ActivityTypographyBinding
import com.zentano.shuhe.databinding.ViewSettingSliderBinding
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.reader.FontPicker
import kotlin.math.roundToInt

/**
 * 字体与排版设置页：逐项编辑 TypographyPrefs，改动即时写回 TypographyStore。
 */
class TypographyActivity : DisplayActivity() {

    private lateinit var binding: ActivityTypographyBinding
    private lateinit var store: TypographyStore
    /**
     * The single in-memory copy of the settings; listeners read it when the event fires, not when
     * they were attached, so they see earlier edits.
     */
    private lateinit var prefs: TypographyPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TypographyStore(this)
        prefs = store.load()
        binding = ActivityTypographyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveSystemBars(binding.root)

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        val ink = MaterialColors.getColor(binding.root, R.attr.shuhe_ink)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.navigationIcon?.setTint(ink)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.inflateMenu(R.menu.typography_details)
        binding.toolbar.overflowIcon?.setTint(ink)
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.actionReset -> { showResetDialog(); true }
                else -> false
            }
        }

        // 不保存开关的视图状态，勾选状态始终以 prefs 为准。
        binding.bold.isSaveEnabled = false
        binding.justify.isSaveEnabled = false
        render()
    }

    /**
     * Every change must go through here so prefs and the store stay in step; a change written only
     * to the store would be lost by the next copy of prefs.
     */
    private fun save(new: TypographyPrefs) {
        prefs = new
        store.save(new)
    }

    /** 把字体 refId 转成显示名；未知的内置 id 显示为默认字体。 */
    private fun fontLabel(ref: String): String = when (val r = FontRef.parse(ref)) {
        is FontRef.Builtin -> getString(when (r.id) {
            TypographyPrefs.FONT_KAI -> R.string.font_kai
            TypographyPrefs.FONT_FANGSONG -> R.string.font_fangsong
            TypographyPrefs.FONT_SANS -> R.string.font_sans
            TypographyPrefs.FONT_SERIF -> R.string.font_serif
            else -> R.string.font_default
        })
        is FontRef.System -> r.family
    }

    private fun render() {
        binding.fontFamily.text = fontLabel(prefs.fontFamily)
        binding.fontFamilyRow.setOnClickListener {
            // Options are the built-in ids, labelled through fontLabel, followed by each system
            // family with its name as the label; the current font and bold flag are passed along,
            // and after a pick the page is rendered again so the row shows the new label.
            FontPicker.show(
                this,
                TypographyPrefs.FONT_IDS.map { id -> FontPicker.Option(id, fontLabel(id)) } +
                    FontCatalog.systemFamilies().map { f ->
                        FontPicker.Option(FontRef.System(f).id, f)
                    },
                prefs.fontFamily,
                prefs.bold,
            ) { fontId ->
                save(prefs.copy(fontFamily = fontId)); render()
            }
        }

        // With a step of 1 each slider position is one whole dp, and the float result is rounded
        // back to Int before saving.
        slider(binding.marginHorizontal, R.drawable.ic_margin_horizontal,
            R.string.typo_margin_horizontal, TypographyPrefs.MARGIN_MIN.toFloat(), TypographyPrefs.MARGIN_MAX.toFloat(), 1f, prefs.marginHorizontal.toFloat(),
            "dp") { v -> save(prefs.copy(marginHorizontal = v.roundToInt())) }
        slider(binding.marginVertical, R.drawable.ic_margin_vertical,
            R.string.typo_margin_vertical, TypographyPrefs.MARGIN_MIN.toFloat(), TypographyPrefs.MARGIN_MAX.toFloat(), 1f, prefs.marginVertical.toFloat(),
            "dp") { v -> save(prefs.copy(marginVertical = v.roundToInt())) }
        // The em-based sliders keep the float value as computed from the step, with no rounding.
        slider(binding.letterSpacing, R.drawable.ic_letter_spacing,
            R.string.typo_letter_spacing, TypographyPrefs.LETTER_SPACING_MIN, TypographyPrefs.LETTER_SPACING_MAX, 0.01f, prefs.letterSpacing,
            "em") { v -> save(prefs.copy(letterSpacing = v)) }
        slider(binding.paragraphSpacing, R.drawable.ic_paragraph_spacing,
            R.string.typo_paragraph_spacing, TypographyPrefs.PARA_SPACING_MIN, TypographyPrefs.PARA_SPACING_MAX, 0.1f, prefs.paragraphSpacing,
            "em") { v -> save(prefs.copy(paragraphSpacing = v)) }
        slider(binding.indent, R.drawable.ic_indent,
            R.string.typo_indent, TypographyPrefs.INDENT_MIN, TypographyPrefs.INDENT_MAX, 0.5f, prefs.indent,
            "em") { v -> save(prefs.copy(indent = v)) }

        // 先摘掉监听再回显值，避免 setChecked 触发保存，之后再挂上监听。
        binding.justify.setOnCheckedChangeListener(null)
        binding.justify.isChecked = prefs.justify
        binding.justify.setOnCheckedChangeListener { _, v -> save(prefs.copy(justify = v)) }
        binding.bold.setOnCheckedChangeListener(null)
        binding.bold.isChecked = prefs.bold
        binding.bold.setOnCheckedChangeListener { _, v -> save(prefs.copy(bold = v)) }

        // Label order must match SCREEN_IDS, since both lists are indexed by the same position.
        val screenLabels = listOf(R.string.screen_auto, R.string.screen_color, R.string.screen_mono)
            .map { getString(it) }
        // A stored id not in SCREEN_IDS gives indexOf -1, which is raised to 0 so the first label
        // shows instead of an index error.
        binding.screen.text =
            screenLabels[TypographyPrefs.SCREEN_IDS.indexOf(prefs.screen).coerceAtLeast(0)]
        binding.screenRow.setOnClickListener {
            // If the stored id is unknown, the preselected index is -1 and the dialog opens with
            // nothing checked.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.typo_screen)
                .setSingleChoiceItems(screenLabels.toTypedArray(),
                    TypographyPrefs.SCREEN_IDS.indexOf(prefs.screen)) { dialog, which ->
                    save(prefs.copy(screen = TypographyPrefs.SCREEN_IDS[which]))
                    dialog.dismiss()
                    // Rebuilds the activity so onCreate reloads prefs from the store.
                    recreate()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun showResetDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.typo_reset)
            .setPositiveButton(R.string.confirm) { _, _ ->
                save(store.defaults)
                recreate()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Maps a float range onto the SeekBar's integer progress, counting whole steps from min.
     */
    private fun slider(
        b: ViewSettingSliderBinding,
        icon: Int,
        label: Int,
        min: Float,
        max: Float,
        step: Float,
        value: Float,
        unit: String,
        onChange: (Float) -> Unit,
    ) {
        fun display(v: Float): String {
            // dp values show as whole numbers and the others with two decimals, so 1.5 em reads
            // "1.50 em".
            val num = if (unit == "dp") v.roundToInt().toString()
            else String.format("%.2f", v)
            return "$num $unit"
        }

        // 不保存滑杆的视图状态；先摘监听，再按 prefs 的值设置 max/progress。
        b.seekBar.isSaveEnabled = false
        b.icon.setImageResource(icon)
        b.label.setText(label)
        b.seekBar.setOnSeekBarChangeListener(null)
        // The bar's max is the number of steps in the range; for example min 0, max 4 and step 0.5
        // give 8.
        b.seekBar.max = ((max - min) / step).roundToInt()
        // Progress is the number of steps from min, clamped so a stored value outside the range
        // pins to an end; with the numbers above, 1.5 becomes 3.
        b.seekBar.progress = ((value - min) / step).roundToInt().coerceIn(0, b.seekBar.max)
        b.value.text = display(value)
        b.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // Skips changes that did not come from the user.
                if (!fromUser) return
                // Turns the position back into a value; progress 3 gives 0 + 3 × 0.5 = 1.5.
                val v = min + progress * step
                b.value.text = display(v)
                // Runs on every move during a drag, so the store is written at each step, not only
                // when the touch ends.
                onChange(v)
            }

            override fun onStartTrackingTouch(seek: SeekBar) {}
            override fun onStopTrackingTouch(seek: SeekBar) {}
        })
    }

    companion object {
        /**
         * Explicit intent that other screens use to open this one.
         */
        fun intent(context: Context): Intent =
            Intent(context, TypographyActivity::class.java)
    }
}
