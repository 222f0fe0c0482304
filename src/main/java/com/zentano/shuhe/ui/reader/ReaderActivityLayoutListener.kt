/*
 * Waits for the view's first layout, then opens the chapter at a chosen position and offers undo
 * for any resume jump.
 */
package com.zentano.shuhe.ui.reader

import android.view.View
import com.zentano.shuhe.sync.AppliedResume
import kotlin.jvm.internal.Ref

/** 首次布局后：移除自身、应用墨水屏默认设置并打开 [chapter]，[jumping] 时恢复到 [targetOffset]，否则回到 [startOffset]（为 0 则从章首开始）；有续读跳转时提供撤销。 */
internal class ReaderActivityLayoutListener(private val activity: ReaderActivity, private val chapter: Int, private val jumping: Boolean, private val targetOffset: Int, private val startOffset: Int, private val targetHighlight: Long, private val resumeJump: Ref.ObjectRef<AppliedResume?>) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, orr: Int, ob: Int) {
        // Removed first, so that later layout changes do not reopen the chapter.
        v.removeOnLayoutChangeListener(this)
        activity.applyEinkDefaults()
        // jumping overrides startOffset; for example startOffset=120 gives Offset(120), and
        // startOffset=0 gives Start.
        val restore = if (jumping) Restore.Offset(targetOffset) else if (startOffset > 0) Restore.Offset(startOffset) else Restore.Start
        // A highlight id of 0 or less becomes null.
        activity.openChapter(chapter, restore, targetHighlight.takeIf { it > 0 })
        // The Ref is read now, so a jump assigned after construction is still shown.
        resumeJump.element?.let { activity.showResumeUndo(it) }
    }
}
