/*
 * Lists highlights across all books or for one book, filters them by color, and lets the user jump
 * to, copy, restyle or delete each one. onViewCreated reads the book id argument, binds the view
 * model, wires the adapter callbacks and calls observe(). While the view is started, observe()
 * collects reader feedback, book titles and the view model's highlight list, and each highlight
 * emission replaces allHighlights and reruns applyFilter(). In global mode a jump opens the reader
 * directly; in per-book mode the position goes back to the host as an activity result. Edits and
 * deletes go through the view model, mark the host result as changed in per-book mode, and then
 * offer an undo snackbar.
 */
package com.zentano.shuhe.ui.highlight

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.data.HighlightPreferences
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle
import com.zentano.shuhe.databinding.DialogFindNumberBinding
import com.zentano.shuhe.databinding.DialogHighlightStyleBinding
import com.zentano.shuhe.databinding.FragmentHighlightsBinding
import com.zentano.shuhe.databinding.ItemColorMenuRowBinding
import com.zentano.shuhe.sync.ReaderFeedbackSync
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.ReaderWire
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.ColorSwatchRow
import com.zentano.shuhe.ui.common.StyleSwatchRow
import com.zentano.shuhe.ui.common.TransientUndoSnackbar
import com.zentano.shuhe.ui.common.showWithShuheButtons
import com.zentano.shuhe.ui.reader.ReaderActivity

import kotlin.math.min

import kotlinx.coroutines.launch

class HighlightsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentHighlightsBinding? = null
    private val binding get() = checkNotNull(_binding)
    private val viewModel: HighlightIndexViewModel by viewModels()
    private val highlightUndoSnackbar = TransientUndoSnackbar()

    private var bookId: Long = GLOBAL_BOOK_ID
    /**
     * Any id of zero or below selects global mode, not only GLOBAL_BOOK_ID.
     */
    private val globalMode: Boolean get() = bookId <= 0L

    /** 全部划线（未筛选）。 */
    private var allHighlights: List<HighlightEntity> = emptyList()
    /**
     * Keyed by highlightUid, so lookups must first pass an item's uid through ReaderWire.toUuid to
     * match.
     */
    private var allFeedback: Map<String, ReaderFeedbackEntity> = emptyMap()
    private var adapter: HighlightAdapter? = null
    /** null = 显示全部颜色 */
    private var filterColor: HighlightColor? = null
    /**
     * Kept so that a row click or onDestroyView can dismiss the open popup; each call to
     * showColorFilter overwrites it.
     */
    private var colorMenu: PopupWindow? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHighlightsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments fall back to GLOBAL_BOOK_ID, so the fragment shows all books.
        bookId = arguments?.getLong(ARG_BOOK_ID, GLOBAL_BOOK_ID) ?: GLOBAL_BOOK_ID
        viewModel.bind(bookId)

        binding.btnBack.setOnClickListener { requireActivity().finish() }
        binding.btnColor.setOnClickListener { showColorFilter() }
        binding.btnFindNumber.setOnClickListener { findNumber() }
        binding.btnShowAll.setOnClickListener {
            filterColor = null
            updateColorLabel()
            applyFilter()
        }

        // A tap opens the feedback sheet, with jump and edit actions, only when the feedback for
        // that highlight has insights; otherwise it jumps straight to the highlight. The
        // monochrome lambda reads the host activity each time it is called.
        val highlightAdapter = HighlightAdapter(
            onClick = { item ->
                val feedback = allFeedback[ReaderWire.toUuid(item.uid)]
                if (GuangyuFeedback.hasInsights(feedback)) {
                    GuangyuFeedback.show(
                        requireActivity(),
                        item,
                        feedback,
                        onJump = { jumpTo(item) },
                        onEdit = { pickStyle(item) },
                    )
                } else {
                    jumpTo(item)
                }
            },
            onCopy = { item -> copyToClipboard(item.text) },
            onEdit = { item -> pickStyle(item) },
            onDelete = { item -> confirmDelete(item) },
            monochrome = {
                (activity as? DisplayActivity)?.monochromeUi == true
            },
        )
        adapter = highlightAdapter
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        // With no item animator, list updates from filtering and feedback changes are applied
        // without item animations.
        binding.list.itemAnimator = null
        binding.list.adapter = highlightAdapter
        // Runs after adapter is assigned, because otherwise adapter?.showBookTitle would be
        // skipped and book titles would stay hidden in global mode.
        applyScope()
        observe()
    }

    /**
     * Popups and the snackbar are dismissed and the adapter is dropped before the binding is
     * cleared, so nothing keeps the old view tree alive.
     */
    override fun onDestroyView() {
        highlightUndoSnackbar.dismiss()
        colorMenu?.dismiss()
        colorMenu = null
        adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Every resume asks for a sync that also refreshes feedback, and the feedback collector in
        // observe() then receives the new data.
        ReaderSyncScheduler.request(requireContext(), refreshFeedback = true)
    }

    override fun onStop() {
        // The snackbar is dismissed on stop, so its undo action cannot fire while the fragment is
        // not visible.
        highlightUndoSnackbar.dismiss()
        super.onStop()
    }

    private fun applyScope() {
        binding.btnBack.visibility = if (globalMode) View.GONE else View.VISIBLE
        binding.txtTitle.setText(if (globalMode) R.string.nav_highlights else R.string.highlight_index_title)
        binding.btnFindNumber.visibility = if (globalMode) View.GONE else View.VISIBLE
        adapter?.showBookTitle = globalMode
    }

    private fun observe() {
        viewLifecycleOwner.lifecycleScope.launch {
            // All three collectors start each time the view reaches STARTED and are cancelled at
            // STOPPED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Feedback is cleared on each restart, so stale insights do not show before
                    // the first new emission.
                    allFeedback = emptyMap()
                    adapter?.setFeedback(emptyList())
                    ReaderFeedbackSync.observe(requireContext(), bookId).collect { feedback ->
                        allFeedback = feedback.associateBy { it.highlightUid }
                        adapter?.setFeedback(feedback)
                    }
                }
                launch {
                    ShuheDatabase.get(requireContext()).bookDao().observeAll().collect { books ->
                        adapter?.setBookTitles(books.associate { it.id to it.title })
                    }
                }
                // Collected in the outer block after the two child launches, so it runs alongside
                // them instead of blocking them.
                viewModel.all.collect { list ->
                    allHighlights = list
                    applyFilter()
                }
            }
        }
    }

    private fun showColorFilter() {
        val menu = layoutInflater.inflate(R.layout.popup_color_menu, null) as LinearLayout
        // The leading null stands for "all colors", so the menu has one row more than
        // HighlightColor has entries.
        val options = listOf<HighlightColor?>(null) + HighlightColor.entries

        options.forEach { color ->
            val rowBinding = ItemColorMenuRowBinding.inflate(layoutInflater, menu, false)
            val row = rowBinding.root
            val dot = rowBinding.colorDot
            val label = rowBinding.label
            val check = rowBinding.check
            dot.backgroundTintList = ColorStateList.valueOf(
                if (color != null) color.fill or 0xFF000000.toInt()
                else MaterialColors.getColor(row, R.attr.shuhe_control_line),
            )
            if (color == null) label.setText(R.string.highlight_filter_all_colors) else label.text = color.label
            // The check mark goes on the row equal to the current filter, including the null row
            // when nothing is filtered.
            check.visibility = if (color == filterColor) View.VISIBLE else View.INVISIBLE
            row.setOnClickListener {
                filterColor = color
                updateColorLabel()
                applyFilter()
                colorMenu?.dismiss()
            }
            menu.addView(row)
        }

        // The focusable popup, together with isOutsideTouchable, dismisses itself on a tap outside
        // it.
        colorMenu = PopupWindow(menu, dp(176), ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            animationStyle = 0
            elevation = dp(8).toFloat()
        }
        colorMenu?.showAsDropDown(binding.btnColor, 0, dp(4), Gravity.END)
    }

    private fun updateColorLabel() {
        binding.labelColor.text = filterColor?.label ?: getString(R.string.highlight_filter_all_colors)
    }

    /**
     * Matches on the entity's color id against the filter's id. The count text shows the total
     * alone, or the total and the filtered size; for example, 12 highlights with 3 yellow gives
     * the arguments 12 and 3.
     */
    private fun applyFilter() {
        val filtered = filterColor?.let { fc ->
            allHighlights.filter { h -> h.color == fc.id }
        } ?: allHighlights
        adapter?.submitList(filtered)
        binding.txtCount.text = if (filterColor == null) {
            getString(R.string.highlight_index_count, allHighlights.size)
        } else {
            getString(R.string.highlight_index_count_filtered, allHighlights.size, filtered.size)
        }
        val empty = filtered.isEmpty()
        // The empty-state texts are only refreshed when the list is empty; Show all appears only
        // when a color filter caused the empty list.
        if (empty) {
            binding.emptyTitle.text = when {
                filterColor != null ->
                    getString(R.string.highlight_index_empty_filtered, filterColor?.label.orEmpty())
                globalMode -> getString(R.string.highlight_index_empty_global)
                else -> getString(R.string.highlight_index_empty)
            }
            binding.emptyHint.setText(R.string.highlight_empty_hint)
            binding.btnShowAll.visibility = if (filterColor != null) View.VISIBLE else View.GONE
        }
        binding.emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        binding.list.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /** 对话框内跳转编号；缺失时错误条只显示在对话框里，不进书。 */
    private fun findNumber() {
        val dialogBinding = DialogFindNumberBinding.inflate(layoutInflater)
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Shuhe_Dialog)
            .setView(dialogBinding.root)
            .create()
        val input = dialogBinding.numberInput
        dialogBinding.btnNumberCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnNumberJump.setOnClickListener {
            submitNumber(input, dialogBinding, dialog)
        }
        // Any edit hides an earlier error, so the message never outlives the input it refers to.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dialogBinding.txtNumberError.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // The IME Done action submits just like the jump button; returning true consumes the
        // action.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitNumber(input, dialogBinding, dialog)
                true
            } else {
                false
            }
        }
        dialog.setOnShowListener {
            val density = resources.displayMetrics.density
            // The width is the screen width minus 48dp, capped at 320dp. For example, a 360dp
            // screen at density 2 gives min(720 - 96, 640) = 624px.
            val width = min(
                resources.displayMetrics.widthPixels - (48 * density).toInt(),
                (320 * density).toInt(),
            )
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            input.requestFocus()
            dialog.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }
        dialog.show()
    }

    private fun showNumberError(
        binding: DialogFindNumberBinding,
        input: AppCompatEditText,
        msgRes: Int,
    ) {
        binding.txtNumberError.setText(msgRes)
        binding.txtNumberError.visibility = View.VISIBLE
        input.requestFocus()
    }

    private fun submitNumber(
        input: AppCompatEditText,
        binding: DialogFindNumberBinding,
        dialog: AlertDialog,
    ) {
        // Blank, non-numeric, zero or negative input shows the invalid error and leaves the dialog
        // open.
        val n = input.text?.toString()?.trim()?.toLongOrNull()
        if (n == null || n <= 0L) {
            showNumberError(binding, input, R.string.highlight_number_invalid)
            return
        }
        // Searches allHighlights rather than the filtered list, so a number hidden by the color
        // filter is still found; with duplicates, the first match wins.
        val hit = allHighlights.firstOrNull { it.number == n }
        if (hit == null) {
            showNumberError(binding, input, R.string.highlight_number_missing)
            return
        }
        dialog.dismiss()
        jumpTo(hit)
    }

    private fun jumpTo(item: HighlightEntity) {
        // Global mode has no reader to return to, so it starts ReaderActivity with the book,
        // spine, offset and highlight id. Per-book mode hands the same values back as a RESULT_OK
        // result and finishes.
        if (globalMode) {
            startActivity(ReaderActivity.intent(
                requireContext(),
                item.bookId,
                initialSpine = item.spineIndex,
                initialCharOffset = item.startOffset,
                initialHighlightId = item.id,
            ))
        } else {
            requireActivity().setResult(
                android.app.Activity.RESULT_OK,
                Intent().apply {
                    putExtra(ReaderActivity.EXTRA_SPINE_INDEX, item.spineIndex)
                    putExtra(ReaderActivity.EXTRA_CHAR_OFFSET, item.startOffset)
                    putExtra(ReaderActivity.EXTRA_HIGHLIGHT_ID, item.id)
                },
            )
            requireActivity().finish()
        }
    }

    /** 划线删除 / 改色换线 / 笔记后的短反馈，可撤销。 */
    private fun offerHighlightUndo(message: String) {
        // The coroutine that calls this may resume after the view is gone or stopped; in that case
        // no snackbar is shown.
        if (view == null || !viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Reads the undo token left by the view model's last change; without one, nothing is
        // offered.
        val token = viewModel.lastHighlightUndo ?: return
        highlightUndoSnackbar.show(requireView(), message) {
            viewLifecycleOwner.lifecycleScope.launch {
                // A failed undo only shows a toast; a successful one in per-book mode marks the
                // result as changed so the host can reload.
                val ok = viewModel.undoHighlight(token)
                if (!ok) {
                    toast(R.string.highlight_undo_unavailable)
                } else if (!globalMode) {
                    requireActivity().setResult(RESULT_CHANGED)
                }
            }
        }
    }

    private fun confirmDelete(item: HighlightEntity) {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.highlight_delete_title)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.highlight_remove) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // delete suspends until it finishes, so offerHighlightUndo reads
                    // lastHighlightUndo only after the delete.
                    viewModel.delete(item.id)
                    if (!globalMode) requireActivity().setResult(RESULT_CHANGED)
                    offerHighlightUndo(getString(R.string.highlight_removed))
                }
            }
            .showWithShuheButtons()
        // Colors the confirm button with the danger attribute; the safe call skips this if the
        // button is not available.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
            MaterialColors.getColor(dialog.getButton(AlertDialog.BUTTON_POSITIVE), R.attr.shuhe_danger),
        )
    }

    /**
     * Truncates toward zero; for example, 176 at density 2.75 gives 484px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun pickStyle(item: HighlightEntity) {
        val styleRow = StyleSwatchRow(requireContext(), HighlightStyle.fromId(item.style))
        val colorRow = ColorSwatchRow(requireContext(), HighlightColor.fromId(item.color))
        val dialogBinding = DialogHighlightStyleBinding.inflate(layoutInflater)
        dialogBinding.slotStyle.addView(styleRow.view)
        dialogBinding.slotColor.addView(colorRow.view)
        // A null note shows as an empty field.
        dialogBinding.noteInput.setText(item.note ?: "")
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Shuhe_Dialog)
            .setView(dialogBinding.root)
            .create()
        dialogBinding.btnStyleCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnStyleConfirm.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                // A note that is blank after trimming is stored as null, which clears it.
                val note = dialogBinding.noteInput.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                viewModel.updateStyleAndNote(item.id, colorRow.picked.id, styleRow.picked.id, note)
                // The chosen color and style are also saved through HighlightPreferences.
                HighlightPreferences(requireContext()).save(colorRow.picked, styleRow.picked)
                if (!globalMode) requireActivity().setResult(RESULT_CHANGED)
                // The dialog closes only after the update and the save have completed.
                dialog.dismiss()
                offerHighlightUndo(getString(R.string.highlight_saved))
            }
        }
        dialog.setOnShowListener {
            val density = resources.displayMetrics.density
            // Same sizing as the number dialog, but capped at 360dp.
            val width = min(
                resources.displayMetrics.widthPixels - (48 * density).toInt(),
                (360 * density).toInt(),
            )
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }
        dialog.show()
    }

    private fun copyToClipboard(text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("moo-reader", text))
        // The toast reuses R.string.copy as its message.
        toast(R.string.copy)
    }

    private fun toast(res: Int) {
        Toast.makeText(requireContext(), res, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ARG_BOOK_ID = "book_id"
        const val GLOBAL_BOOK_ID = -1L
        /**
         * Sent without data after a change or undo, unlike RESULT_OK, which carries a jump target.
         */
        const val RESULT_CHANGED = 1

        /**
         * The id is stored in the arguments and read back in onViewCreated; pass GLOBAL_BOOK_ID to
         * list all books.
         */
        fun create(bookId: Long): HighlightsFragment =
            HighlightsFragment().apply { arguments = bundleOf(ARG_BOOK_ID to bookId) }
    }
}
