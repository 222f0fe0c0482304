/*
 * Shows a history of reading sessions. onCreate builds the binding, toolbar and RecyclerView, then
 * calls load. load reads the most recent sessions, the total count and the summed duration on the
 * IO dispatcher, then fills the list and the header texts back on the main thread. SessionAdapter
 * matches rows first by id and then by equals. Its Holder formats each row and shows a status
 * label in place of the duration when a session has no end time. binding and adapter are lateinit,
 * so they must be assigned in onCreate before load runs.
 */
package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ReadingSessionEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.databinding.ActivityReadingLogBinding
import com.zentano.shuhe.databinding.ItemReadingSessionBinding
import com.zentano.shuhe.ui.DisplayActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 阅读会话历史列表：每条会话一行，含开始时间 / 时长 / 书名 / 翻页 / 章 / 高亮。
 * 顶部显示累计总时长（来自 [ReadingSessionDao.totalDuration]）和总会话数。
 * 列表只加载最近 [LIMIT] 条；更老的会话只计入统计，不在 UI 逐条展示。
 */
class ReadingLogActivity : DisplayActivity() {

    private lateinit var binding: ActivityReadingLogBinding
    private lateinit var adapter: SessionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadingLogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveSystemBars(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        adapter = SessionAdapter()
        binding.list.layoutManager = LinearLayoutManager(this)
        // Without an item animator, rows submitted by load appear without change animations.
        binding.list.itemAnimator = null
        binding.list.adapter = adapter

        load()
    }

    private fun load() {
        lifecycleScope.launch {
            // All three queries run in one IO block, and their results are bundled so the UI is
            // updated in a single pass afterwards. count and totalDuration cover every session
            // while recent is capped at LIMIT, so 620 stored sessions give 500 rows but a count of
            // 620.
            val stats = withContext(Dispatchers.IO) {
                val dao = ShuheDatabase.get(this@ReadingLogActivity).readingSessionDao()
                val sessions = dao.recent(LIMIT)
                val count = dao.count()
                Stats(sessions, count, dao.totalDuration())
            }
            adapter.submitList(stats.sessions)
            // The empty hint follows only the loaded rows, not the total count.
            binding.txtEmpty.visibility = if (stats.sessions.isEmpty()) View.VISIBLE else View.GONE
            binding.txtSummary.text = DurationFormat.human(stats.totalMs)
            binding.txtSessions.text = getString(R.string.reading_log_sessions, stats.count)
        }
    }

    inner class SessionAdapter : ListAdapter<ReadingSessionEntity, SessionAdapter.Holder>(DIFF) {

        /**
         * One formatter per adapter, used only from bind on the main thread; SimpleDateFormat is
         * not thread-safe.
         */
        private val dayFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val binding = ItemReadingSessionBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return Holder(binding)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) =
            holder.bind(getItem(position))

        inner class Holder(private val b: ItemReadingSessionBinding)
            : RecyclerView.ViewHolder(b.root) {

            fun bind(s: ReadingSessionEntity) {
                b.starts.text = dayFmt.format(Date(s.startedAt))
                // Branch order matters. With endedAt 0 and remote true the row shows the
                // remote-unfinished label. With endedAt 0 and remote false it shows the ongoing
                // label. Only when endedAt is positive is durationMs formatted.
                b.duration.text = when {
                    // 远端会话且尚未结束：标注为"未完成"
                    s.endedAt <= 0L && s.remote -> getString(
                        R.string.reading_log_remote_unfinished
                    )
                    s.endedAt <= 0L -> getString(R.string.reading_log_ongoing)
                    else -> DurationFormat.human(s.durationMs)
                }
                // A null or blank title such as "  " falls back to the unknown-book string.
                b.title.text = s.bookTitle?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.reading_log_unknown_book)
                b.counts.text = getString(
                    R.string.reading_log_item_counts,
                    s.pagesTurned, s.chaptersVisited, s.highlightsAdded
                )
            }
        }
    }

    /**
     * Holds the results of one load so they cross from the IO context to the main thread together.
     */
    class Stats(
        val sessions: List<ReadingSessionEntity>,
        val count: Int,
        val totalMs: Long,
    )

    companion object {
        // 列表最多展示的会话条数
        private const val LIMIT = 500

        /**
         * Rows match on id; a row is rebound only when the entities differ by equals.
         */
        private val DIFF = object : DiffUtil.ItemCallback<ReadingSessionEntity>() {
            override fun areItemsTheSame(a: ReadingSessionEntity, b: ReadingSessionEntity) =
                a.id == b.id
            override fun areContentsTheSame(a: ReadingSessionEntity, b: ReadingSessionEntity) =
                a == b
        }

        /**
         * Builds the launch intent; the activity takes no extras.
         */
        fun intent(context: Context): Intent =
            Intent(context, ReadingLogActivity::class.java)
    }
}
