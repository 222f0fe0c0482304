/*
 * Builds the settings tab, whose rows each open a separate Activity or the about dialog, plus a
 * small reading-statistics summary. Book and highlight counts come from database flows collected
 * while the view is STARTED. Reading minutes and the sync row's state are instead re-read on every
 * onResume. The view binding exists only between onCreateView and onDestroyView.
 */
package com.zentano.shuhe.ui.config

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.databinding.FragmentConfigBinding
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.SyncIssues
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.common.showWithShuheButtons
import com.zentano.shuhe.ui.library.FolderActivity
import com.zentano.shuhe.ui.settings.ReadingLogActivity
import com.zentano.shuhe.ui.settings.SyncActivity
import com.zentano.shuhe.ui.settings.TypographyActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** 配置 tab —— 纯入口。每个设置行跳去独立 Activity，这里只放入口 +
 *  阅读统计概览 + 版本号。 */
class ConfigFragment : Fragment() {

    /**
     * Holds the binding only while the view exists; the non-null accessor below throws if used
     * before onCreateView or after onDestroyView.
     */
    private var _binding: FragmentConfigBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentConfigBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.rowLog.setOnClickListener { startActivity(ReadingLogActivity.intent(requireContext())) }
        binding.rowLibrary.setOnClickListener { startActivity(FolderActivity.intent(requireContext())) }
        binding.rowLibrarySync.setOnClickListener { startActivity(SyncActivity.intent(requireContext())) }
        binding.rowTypography.setOnClickListener { startActivity(TypographyActivity.intent(requireContext())) }
        binding.rowAbout.setOnClickListener { showAbout() }

        // The same version literal is repeated in showAbout.
        binding.trailingAbout.text = "0.3.24"

        observeStats()
    }

    override fun onDestroyView() {
        // Cleared so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // 回来时刷新累计阅读分钟
        refreshMinutes()
        // 服务行状态
        refreshServiceState()
    }

    /** 书数 / 划线数：随表变化推送。 */
    private fun observeStats() {
        val db = ShuheDatabase.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors are cancelled when the view stops and relaunched when it starts again, so
            // the text is not updated while the tab is hidden.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The book count is the size of each full list emitted, not a separate count
                // query.
                launch { db.bookDao().observeAll().collect { binding.statBooks.text = it.size.toString() } }
                launch { db.highlightDao().observeTotalCount().collect { binding.statHighlights.text = it.toString() } }
            }
        }
    }

    private fun refreshMinutes() {
        val db = ShuheDatabase.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // The total is read on the IO dispatcher; integer division then truncates, so 119999
            // ms shows as 1 minute.
            val ms = withContext(Dispatchers.IO) { db.readingSessionDao().totalDuration() }
            binding.statMinutes.text = (ms / 60_000L).toString()
        }
    }

    /** 刷新服务行状态与待处理数。 */
    private fun refreshServiceState() {
        val davOn = SyncStore(requireContext()).enabled
        // Sync counts as on if either the DAV store or the note store is enabled.
        val syncOn = davOn || NoteStore(requireContext()).enabled
        tintTrailing(binding.trailingLibrarySync, syncOn)
        viewLifecycleOwner.lifecycleScope.launch {
            // Takes a single snapshot of the issue counts instead of observing them; it is
            // refreshed on the next resume.
            val counts = SyncIssues.counts(requireContext()).first()
            val pending = counts.dav + counts.note
            // Overwrites the on/off text from tintTrailing only when sync is on and there is
            // something pending, e.g. dav 2 plus note 1 shows the pending string with 3.
            if (syncOn && pending > 0) binding.trailingLibrarySync.text = getString(R.string.config_on_pending, pending)
        }
    }

    /** 就绪 → accent、未就绪 → secondary ink，文字 开启 / 关闭。 */
    private fun tintTrailing(tv: TextView, ok: Boolean) {
        tv.setText(if (ok) R.string.config_on else R.string.config_off)
        // Colours are resolved from theme attributes through the view's context, so they follow
        // the current theme.
        tv.setTextColor(when (ok) {
            true -> MaterialColors.getColor(tv, R.attr.shuhe_accent)
            false -> MaterialColors.getColor(tv, R.attr.shuhe_ink_secondary)
        })
    }

    /** 关于弹窗。 */
    private fun showAbout() {
        MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(R.string.config_row_about)
            .setMessage(getString(R.string.config_about_message, "0.3.24"))
            .setPositiveButton(R.string.confirm, null)
            .showWithShuheButtons()
    }
}
