/*
 * Binds LibraryItem entries into bookshelf grid cells showing title, progress text and bar, a
 * selection badge and a cover. Each bind first draws a generated cover whose colors are picked
 * from the book id, then launches a coroutine in the given scope that loads the real image via
 * CoverLoader. The view tag makes a recycled holder ignore results meant for another book.
 * coverWidthPx sizes the cover frame and the generated cover's text. selectionMode decides whether
 * a tap opens the book or toggles it. Generated background drawables are cached per color and
 * shared by all holders.
 */
package com.zentano.shuhe.ui.library

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.databinding.ItemBookBinding
import kotlinx.coroutines.launch

/** 书架上书本网格的适配器。 */
class BookAdapter(
    private val scope: LifecycleCoroutineScope,
    var coverWidthPx: Int,
    private val onOpen: (LibraryItem) -> Unit,
    private val onToggleSelect: (LibraryItem) -> Unit
) : ListAdapter<LibraryItem, BookAdapter.Holder>(DIFF) {

    /**
     * Every bound cell reads this flag for badge visibility and tap behavior, so a change rebinds
     * all rows; the equality check skips that full rebind when the value is unchanged.
     */
    var selectionMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    /**
     * Keyed by resolved color int and filled lazily, so it holds at most one drawable per distinct
     * tone color.
     */
    private val coverBackgrounds = HashMap<Int, GradientDrawable>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemBookBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class Holder(private val binding: ItemBookBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: LibraryItem) {
            val context = binding.root.context
            val book = item.book

            binding.title.text = book.title
            // 进度超过 0.5% 才显示百分比，否则显示未读。
            binding.meta.text = if (item.percent > 0.005f)
                // percent is a fraction, and toInt truncates: 0.427 shows 42.
                context.getString(R.string.book_meta_progress, (item.percent * 100).toInt())
            else
                context.getString(R.string.book_unread)
            binding.meta.setTextColor(
                MaterialColors.getColor(
                    binding.root,
                    if (item.percent > 0.005f) R.attr.shuhe_accent else R.attr.shuhe_ink_tertiary
                )
            )

            // 封面框的宽取封面宽度，高按固定高宽比算出，只在变化时写回。
            val coverHeight = (coverWidthPx * COVER_RATIO).toInt().coerceAtLeast(1)
            // Example: a width of 200 gives a height of 290 (200 × 1.45). coerceAtLeast(1) keeps a
            // zero width from yielding a zero height. Params are reassigned only on change,
            // because setting layoutParams requests a new layout.
            val frameParams = binding.coverFrame.layoutParams
            if (frameParams.height != coverHeight || frameParams.width != coverWidthPx) {
                frameParams.width = coverWidthPx
                frameParams.height = coverHeight
                binding.coverFrame.layoutParams = frameParams
            }
            // 内容区与封面同宽。
            val contentParams = binding.bookContent.layoutParams
            if (contentParams.width != coverWidthPx) {
                contentParams.width = coverWidthPx
                binding.bookContent.layoutParams = contentParams
            }

            // The clamp keeps a percent outside 0..1 inside the bar's 0..100 range.
            binding.progressBar.progress = (item.percent * 100).toInt().coerceIn(0, 100)

            binding.checkBadge.isVisible = selectionMode
            binding.checkBadge.setBackgroundResource(
                if (item.selected) R.drawable.bg_check_badge else R.drawable.bg_check_badge_idle
            )
            // Unselected badges get no image, so a recycled view cannot keep a check mark from a
            // previous item.
            if (item.selected) {
                binding.checkBadge.setImageResource(R.drawable.ic_check)
                binding.checkBadge.imageTintList = ColorStateList.valueOf(
                    MaterialColors.getColor(binding.root, R.attr.shuhe_paper)
                )
            } else {
                binding.checkBadge.setImageDrawable(null)
            }

            // 回收复用：先清旧封面再异步填新的，否则一滑动就张冠李戴。
            // tag 同时是取图结果的靶子——回调回来时如果 tag 已不是这本书，说明这个 holder 被占给别人了，丢弃。
            binding.cover.setImageBitmap(null)
            binding.cover.tag = book.id
            applyGeneratedCover(book)

            // A new load starts on each bind. A result from an earlier bind for a different book
            // is dropped by the tag comparison below.
            scope.launch {
                val bitmap = CoverLoader.load(book.coverPath, coverWidthPx)
                if (binding.cover.tag != book.id) return@launch
                // A null bitmap clears the image and leaves the generated cover visible.
                binding.cover.setImageBitmap(bitmap)
                // 取到真封面就隐藏程序化封面，否则保留。
                val hasReal = bitmap != null
                binding.coverLeaf.isVisible = !hasReal
                binding.coverVein.isVisible = !hasReal
                binding.coverPlaceholder.isVisible = !hasReal
            }

            // The listener captures this item. Rebinding replaces it, so taps always act on the
            // current item.
            binding.root.setOnClickListener {
                if (selectionMode) onToggleSelect(item) else onOpen(item)
            }
            // A long press toggles selection even outside selection mode. Returning true consumes
            // the event, so no click follows.
            binding.root.setOnLongClickListener {
                onToggleSelect(item)
                true
            }
        }

        private fun applyGeneratedCover(book: BookEntity) {
            // Example: id 10 with four tones gives variant 2. A negative id yields a negative
            // remainder, which coerceAtLeast maps to 0. COVER_INKS and COVER_LEAVES are indexed
            // with the same variant.
            val variant = (book.id % COVER_TONES.size).toInt().coerceAtLeast(0)
            val context = binding.root.context
            val tone = ContextCompat.getColor(context, COVER_TONES[variant])
            val ink = ContextCompat.getColor(context, COVER_INKS[variant])

            // Visibility is reset because this recycled view may have had these hidden by an
            // earlier real cover.
            binding.coverPlaceholder.isVisible = true
            binding.coverLeaf.isVisible = true
            binding.coverVein.isVisible = true

            // 叶片用叶色着色，叶脉用底色。
            binding.coverLeaf.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, COVER_LEAVES[variant]))
            binding.coverVein.imageTintList = ColorStateList.valueOf(tone)

            // 封面框背景：底色的圆角矩形，按颜色缓存。
            binding.coverFrame.background = coverBackground(context, tone)

            // 字号跟着封面宽走，书架调成大图或小图时比例不失控。
            val density = binding.root.resources.displayMetrics.density
            // Dividing by density converts pixels to dp. Example: 300 px at density 2 is 150 dp,
            // and 150 × 0.18 gives 27 sp. Widths below about 89 dp clamp to 16 sp and widths above
            // about 189 dp clamp to 34 sp.
            val titleSp = (coverWidthPx / density * TITLE_RATIO).coerceIn(16f, 34f)
            binding.coverTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
            binding.coverAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp * 0.34f)
            binding.coverBrand.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp * 0.28f)
            binding.coverSlogan.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp * 0.28f)
            for (view in listOf(binding.coverTitle, binding.coverAuthor, binding.coverBrand, binding.coverSlogan)) {
                view.setTextColor(ink)
            }

            binding.coverTitle.text = book.title
            // A blank author counts as missing and hides the author line.
            val author = book.author?.takeIf { it.isNotBlank() }
            binding.coverAuthor.isVisible = author != null
            binding.coverAuthor.text = author?.let { context.getString(R.string.cover_author, it) }
        }

        private fun coverBackground(context: Context, color: Int): GradientDrawable =
            coverBackgrounds.getOrPut(color) {
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = COVER_RADIUS_DP * context.resources.displayMetrics.density
                    setColor(color)
                }
            }
    }

    private companion object {
        const val COVER_RADIUS_DP = 6f

        /** 封面高宽比。 */
        const val COVER_RATIO = 1.45f

        /** 标题字号占封面宽度的比例（按 dp 宽度换算）。 */
        const val TITLE_RATIO = 0.18f

        // 同一下标为一组：底色、字色、叶片色。
        val COVER_TONES = intArrayOf(
            R.color.cover_tone_0, R.color.cover_tone_1, R.color.cover_tone_2, R.color.cover_tone_3
        )
        /**
         * Must have the same length as COVER_TONES, since the variant computed from
         * COVER_TONES.size indexes all three arrays.
         */
        val COVER_INKS = intArrayOf(
            R.color.cover_ink_0, R.color.cover_ink_1, R.color.cover_ink_2, R.color.cover_ink_3
        )
        val COVER_LEAVES = intArrayOf(
            R.color.cover_leaf_0, R.color.cover_leaf_1, R.color.cover_leaf_2, R.color.cover_leaf_3
        )

        /**
         * Rows are matched by book id, so progress or selection changes rebind in place. Content
         * equality relies on LibraryItem's equals.
         */
        val DIFF = object : DiffUtil.ItemCallback<LibraryItem>() {
            override fun areItemsTheSame(a: LibraryItem, b: LibraryItem) = a.book.id == b.book.id
            override fun areContentsTheSame(a: LibraryItem, b: LibraryItem) = a == b
        }
    }
}
