/*
 * Hosts a HighlightsFragment for one book in a full-screen container, with the book id passed
 * through the intent built by intent().
 */
package com.zentano.shuhe.ui.highlight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zentano.shuhe.R
import com.zentano.shuhe.ui.DisplayActivity

class HighlightIndexActivity : DisplayActivity() {

    companion object {
        const val EXTRA_BOOK_ID = "book_id"
        const val EXTRA_HIGHLIGHT_ID = "highlight_id"
        const val EXTRA_SPINE_INDEX = "spine_index"
        const val EXTRA_CHAR_OFFSET = "char_offset"

        fun intent(context: Context, bookId: Long): Intent {
            return Intent(context, HighlightIndexActivity::class.java).putExtra(EXTRA_BOOK_ID, bookId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_highlight_index)
        val container = findViewById<View>(R.id.container)!!
        applyImmersiveSystemBars(container)
        // After recreation the fragment manager restores the fragment, so it is only added on
        // first creation.
        if (savedInstanceState == null) {
            // If the extra is missing, -1 is passed on to the fragment.
            val bookId = intent.getLongExtra(EXTRA_BOOK_ID, -1L)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, HighlightsFragment.create(bookId))
                .commitNow()
        }
    }

}
