/*
 * Shows the library as a cover grid and handles search, a multi-select editing mode, sorting,
 * removal of selected books and a sync shortcut. Almost all rendering happens in observe(), which
 * redraws the screen from LibraryViewModel.ui while the view is STARTED. The fragment itself keeps
 * two pieces of state: searchOpen, which is saved across recreation, and the latest sync issue
 * counts. backCallback is enabled only while search is open or editing is active;
 * applySearchVisibility and the ui collector both keep it in step. onViewCreated builds the list
 * before the collectors start, because they feed the adapter.
 */
package com.zentano.shuhe.ui.library

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.FragmentShelfBinding
import com.zentano.shuhe.sync.SyncActions
import com.zentano.shuhe.sync.SyncEngine
import com.zentano.shuhe.sync.SyncIssues
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.BottomNavHost
import com.zentano.shuhe.ui.reader.ReaderActivity
import com.zentano.shuhe.ui.settings.SyncActivity
import kotlinx.coroutines.launch

/** 书架：封面网格 / 搜索 / 完整编辑模式 / 同步快捷入口。 */
class ShelfFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentShelfBinding? = null
    /**
     * Throws if read outside that window, so view-lifecycle collectors are the only safe callers
     * after setup.
     */
    private val binding get() = _binding!!

    private val viewModel: LibraryViewModel by viewModels()
    /**
     * Tied to the current view and cleared in onDestroyView; the ui collector uses safe calls on
     * it.
     */
    private var adapter: BookAdapter? = null
    /**
     * Restored in onCreate and first applied in onViewStateRestored, so an open search survives
     * recreation without reopening the keyboard.
     */
    private var searchOpen = false
    /**
     * Latest value from observeSyncIssues; read by the badge click to choose which SyncActivity
     * tab to open.
     */
    private var issueCounts = SyncIssues.Counts()

    /** 系统返回：有什么退什么——先关搜索，再退多选（一次一层，不越级）。 */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            when {
                searchOpen -> toggleSearch()
                viewModel.ui.value.editing -> viewModel.clearSelection()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentShelfBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null on first creation, so search starts closed.
        searchOpen = savedInstanceState?.getBoolean(KEY_SEARCH_OPEN) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_SEARCH_OPEN, searchOpen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isMonochrome()) {
            binding.brandLogo.imageTintList =
                ColorStateList.valueOf(MaterialColors.getColor(binding.brandLogo, R.attr.shuhe_ink))
        }
        setupList()
        setupActions()
        setupSearch()
        observe()
        observeSyncMessages()
        observeSyncIssues()
        // Registering with viewLifecycleOwner removes the callback with the view. It starts
        // disabled until applySearchVisibility or the ui collector turns it on.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onViewCreated, so the restored searchOpen decides the bars and the back
        // handling. The keyboard is left untouched here.
        applySearchVisibility()
    }

    override fun onDestroyView() {
        // Drops references to view-bound objects so nothing keeps the destroyed view alive.
        adapter = null
        _binding = null
        super.onDestroyView()
    }

    fun importUris(uris: List<Uri>) {
        // An empty pick, such as a cancelled chooser, starts no import.
        if (uris.isNotEmpty()) viewModel.import(uris)
    }

    private fun setupList() {
        val bookAdapter = BookAdapter(
            scope = viewLifecycleOwner.lifecycleScope,
            coverWidthPx = coverWidthPx(),
            onOpen = { item -> startActivity(ReaderActivity.intent(requireContext(), item.book.id)) },
            onToggleSelect = { viewModel.toggleSelect(it.book.id) },
        )
        adapter = bookAdapter
        // Column count is computed once, from the width at view creation.
        binding.bookList.layoutManager = GridLayoutManager(requireContext(), columnCount())
        // With no animator, submitList changes, including selection toggles, redraw without change
        // animations.
        binding.bookList.itemAnimator = null
        binding.bookList.adapter = bookAdapter
    }

    private fun columnCount(): Int {
        // Width in dp, so the thresholds below do not depend on screen density.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val minColumnDp = if (widthDp >= 600f) 200f else 176f
        // Example: 1080 px at density 2.625 is about 411 dp; 411/176 = 2.33, giving 2 columns. A
        // 1280 dp tablet uses 200 dp, giving 6.4, which is coerced to 6.
        return (widthDp / minColumnDp).toInt().coerceIn(2, 6)
    }

    /** 封面宽度由实际列数算出，吃满屏宽、等分网格。 */
    private fun coverWidthPx(): Int {
        // Outer list padding, counted on both sides.
        val horizontalPaddingPx = (2 * resources.getDimension(R.dimen.space_m)).toInt()
        val cardHorizontalPaddingPx = (3 * resources.getDimension(R.dimen.space_xs)).toInt()
        val usable = resources.displayMetrics.widthPixels - horizontalPaddingPx
        // Example: 1080 px width, with 2×space_m = 84 px and 3×space_xs = 31 px, gives 996/2 − 31
        // = 467 px. Integer division drops remainders, and the floor of 1 keeps the width positive
        // on very narrow screens.
        return (usable / columnCount() - cardHorizontalPaddingPx).coerceAtLeast(1)
    }

    private fun setupActions() {
        binding.btnSearchIcon.setOnClickListener { toggleSearch() }
        binding.btnCancelSearch.setOnClickListener { toggleSearch() }
        // 排序
        binding.btnSort.setOnClickListener { showSortDialog() }
        // 编辑：进入完整管理模式；再点即完成。
        binding.btnEdit.setOnClickListener {
            // The same button enters editing and, when pressed again, leaves it by clearing the
            // selection.
            if (viewModel.ui.value.editing) viewModel.clearSelection() else viewModel.beginEditing()
        }
        binding.btnEmptyFolder.setOnClickListener {
            openFolders()
        }
        binding.btnSyncIcon.setOnClickListener {
            syncNow()
        }
        binding.syncIssueBadge.setOnClickListener {
            val tab = when {
                // Opens the note tab only when every issue is a note issue. Any dav issue, or a
                // mix, opens the library tab.
                issueCounts.note > 0 && issueCounts.dav == 0 -> "note"
                else -> "library"
            }
            startActivity(SyncActivity.intent(requireContext(), tab))
        }
        binding.btnSelectAll.setOnClickListener {
            val state = viewModel.ui.value
            // Acts as a toggle: if every visible item is already selected, it deselects. With an
            // empty list it always calls selectAllVisible.
            if (state.items.isNotEmpty() && state.selectedCount == state.items.size) {
                viewModel.deselectAll()
            } else {
                viewModel.selectAllVisible()
            }
        }
        binding.btnRemoveSelected.setOnClickListener {
            confirmRemoveSelected()
        }
    }

    private fun syncNow() {
        // No channel is configured, so the user is sent to sync settings instead of starting a
        // sync.
        if (!SyncActions.enabled(requireContext()).any) {
            toast(R.string.library_sync_need_setup, Toast.LENGTH_LONG)
            startActivity(SyncActivity.intent(requireContext(), "note"))
            return
        }
        val enabled = SyncActions.enabled(requireContext())
        // 任一通道可立即开始即发起同步；两边都无法开始才提示忙碌。
        val readerReady = enabled.reader && SyncStatusProjection.readerActivity.value == null
        val davReady = enabled.dav && !SyncEngine.isBusy()
        // Reports busy only if neither enabled channel can start now; one ready channel is enough
        // to request a sync.
        if (!readerReady && !davReady) {
            toast(R.string.library_sync_busy, Toast.LENGTH_SHORT)
            return
        }
        SyncActions.request(requireContext())
        toast(R.string.library_sync_started, Toast.LENGTH_SHORT)
    }

    private fun observeSyncMessages() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected for the whole view lifetime, not just while STARTED, so scheduler messages
            // can still toast while the view exists but is stopped.
            SyncScheduler.messages.collect { toast(it, Toast.LENGTH_LONG) }
        }
    }

    private fun observeSyncIssues() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops below STARTED and restarts on return, which refreshes the
                // badge.
                SyncIssues.counts(requireContext()).collect { counts ->
                    issueCounts = counts
                    binding.syncIssueBadge.visibility = if (counts.total > 0) View.VISIBLE else View.GONE
                    // Caps the label at three characters, so 150 issues shows "99+".
                    binding.syncIssueBadge.text = if (counts.total > 99) "99+" else counts.total.toString()
                }
            }
        }
    }

    private fun openFolders() {
        startActivity(FolderActivity.intent(requireContext()))
    }

    /** 纯切换搜索栏可见性，不触碰键盘：供 onViewStateRestored 与 toggleSearch 使用。 */
    private fun applySearchVisibility() {
        // 搜索打开或处于编辑模式时由本页接管返回键。
        backCallback.isEnabled = searchOpen || viewModel.ui.value.editing
        // The top bar and the search bar take turns; exactly one is visible.
        binding.topBar.visibility = if (searchOpen) View.GONE else View.VISIBLE
        binding.searchBar.visibility = if (searchOpen) View.VISIBLE else View.GONE
        // The bottom nav is hidden while searching.
        requestNavVisible(!searchOpen)
    }

    /**
     * 打开/关闭搜索面板。
     * 打开时聚焦并弹出键盘；关闭时清空输入并收起键盘。
     */
    private fun toggleSearch() {
        // The flag is flipped first, so the bars and the back callback reflect the new state
        // before the keyboard is shown or hidden.
        searchOpen = !searchOpen
        applySearchVisibility()

        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        if (searchOpen) {
            binding.searchInput.requestFocus()
            imm?.showSoftInput(binding.searchInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // Clearing the text fires afterTextChanged, which resets the query to "", so closing
            // search also removes the filter.
            binding.searchInput.setText("")
            imm?.hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
        }
    }

    /** 回车只负责收键盘；绝不切换搜索面板状态。 */
    private fun setupSearch() {
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit pushes the full text as the query; a null Editable becomes "".
                viewModel.setQuery(s?.toString().orEmpty())
            }
        })
        binding.searchInput.setOnEditorActionListener { _, _, _ ->
            val imm = requireContext().getSystemService(InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
            // Returning true consumes every editor action, so the IME does not move focus or run
            // its default action.
            true
        }
        binding.btnClearSearch.setOnClickListener {
            // Goes through the watcher, so the query is cleared too; focus stays in the field for
            // retyping.
            binding.searchInput.setText("")
            binding.searchInput.requestFocus()
        }
    }

    private fun showSortDialog() {
        val options = LibrarySort.entries
        val names = options.map(::sortLabel).toTypedArray()
        // Index of the current sort, so the dialog opens with it already checked.
        val current = options.indexOf(viewModel.ui.value.sort)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.library_action_sort)
            .setSingleChoiceItems(names, current) { dialog, which ->
                viewModel.setSort(options[which])
                dialog.dismiss()
            }
            .show()
    }

    private fun confirmRemoveSelected() {
        val selected = viewModel.ui.value.selectedCount
        // Nothing is selected, so no dialog is shown.
        if (selected <= 0) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.library_remove_selected)
            .setMessage(getString(R.string.library_remove_selected_confirm, selected))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.library_remove_selected) { _, _ ->
                viewModel.deleteSelected()
            }
            .show()
    }

    /**
     * The when is exhaustive over LibrarySort, so adding an entry requires a label here before
     * this compiles.
     */
    private fun sortLabel(sort: LibrarySort): String = getString(when (sort) {
        LibrarySort.RECENT -> R.string.sort_recent
        LibrarySort.ADDED -> R.string.sort_added
        LibrarySort.TITLE -> R.string.sort_title
        LibrarySort.AUTHOR -> R.string.sort_author
    })

    private fun observe() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.ui.collect { state ->
                        val editing = state.editing
                        // Mode is set before submitList, so rebound rows use the current selection
                        // mode.
                        adapter?.selectionMode = editing
                        adapter?.submitList(state.items)
                        // Same rule as applySearchVisibility, recomputed here because editing
                        // changes arrive through ui.
                        backCallback.isEnabled = editing || searchOpen
                        requestNavVisible(!searchOpen)
                        binding.selectBar.visibility = if (editing) View.VISIBLE else View.GONE
                        binding.btnEdit.visibility =
                            if (state.bookCount > 0) View.VISIBLE else View.GONE
                        binding.labelEdit.setText(
                            if (editing) R.string.library_action_done else R.string.library_action_edit,
                        )
                        binding.bookCount.text = if (state.query.isNotBlank()) {
                            // While filtering, this shows the matched count against the total, for
                            // example 3 of 40.
                            getString(R.string.library_search_count, state.items.size, state.bookCount)
                        } else {
                            getString(R.string.library_count, state.bookCount)
                        }
                        binding.labelSort.text = sortLabel(state.sort)
                        val allVisibleSelected = state.items.isNotEmpty() && state.selectedCount == state.items.size
                        binding.btnSelectAll.text = getString(
                            if (allVisibleSelected) R.string.library_deselect_all_count
                            else R.string.library_select_all_count,
                            state.selectedCount,
                        )
                        binding.btnRemoveSelected.isEnabled = state.selectedCount > 0
                        // The disabled button is dimmed to 38% opacity.
                        binding.btnRemoveSelected.alpha = if (state.selectedCount > 0) 1f else 0.38f
                        val empty = state.items.isEmpty()
                        binding.emptyView.visibility = if (empty) View.VISIBLE else View.GONE
                        // The empty text and actions are updated only when the list is empty;
                        // while hidden they keep their last values.
                        if (empty) {
                            val filtering = state.query.isNotBlank()
                            binding.emptyText.setText(
                                if (filtering) R.string.library_empty_search else R.string.library_empty,
                            )
                            // 搜索无果不提供导入入口，避免把"筛不到"误引到"去加书"。
                            binding.emptyActions.visibility =
                                if (filtering) View.GONE else View.VISIBLE
                        }
                    }
                }
                launch {
                    viewModel.progress.collect { progress ->
                        if (progress == null) {
                            binding.busyPanel.visibility = View.GONE
                        } else {
                            binding.busyPanel.visibility = View.VISIBLE
                            // Shows the item being worked on: done = 2 of 5 shows 3/5 and a 60%
                            // bar. The cap keeps done = 5 at 5/5 and 100%. A total of 0 gives a 0%
                            // bar instead of dividing by zero.
                            val current = (progress.done + 1).coerceAtMost(progress.total)
                            binding.busyLabel.text = getString(
                                R.string.import_progress, current, progress.total, progress.title,
                            )
                            binding.busyBar.progress =
                                if (progress.total <= 0) 0 else current * 100 / progress.total
                        }
                        // Blocks starting another import from the empty view while one is running.
                        binding.btnEmptyFolder.isEnabled = progress == null
                    }
                }
                launch {
                    viewModel.message.collect { message ->
                        if (message != null) {
                            toast(message, Toast.LENGTH_LONG)
                            // Consumed after showing, so a restart of this collector does not
                            // toast the same message again.
                            viewModel.consumeMessage()
                        }
                    }
                }
                launch {
                    viewModel.openBook.collect { id ->
                        if (id != null) {
                            // Consumed before launching, so returning to STARTED and re-collecting
                            // does not reopen the reader.
                            viewModel.consumeOpenBook()
                            startActivity(ReaderActivity.intent(requireContext(), id))
                        }
                    }
                }
            }
        }
    }

    private fun requestNavVisible(visible: Boolean) {
        (activity as? BottomNavHost)?.setBottomNavVisible(visible)
    }

    /**
     * False when the host is not a DisplayActivity.
     */
    private fun isMonochrome(): Boolean = (activity as? DisplayActivity)?.monochromeUi == true

    private fun toast(textRes: Int, duration: Int) {
        Toast.makeText(requireContext(), textRes, duration).show()
    }

    private fun toast(text: CharSequence, duration: Int) {
        Toast.makeText(requireContext(), text, duration).show()
    }

    private companion object {
        /**
         * Bundle key for searchOpen, used in onCreate and onSaveInstanceState.
         */
        const val KEY_SEARCH_OPEN = "shelf_search_open"
    }
}
