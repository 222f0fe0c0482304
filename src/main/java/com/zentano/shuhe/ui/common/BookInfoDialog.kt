/*
 * Shows a read-only summary of a book's metadata and, on request, a full-screen editor that writes
 * changed fields back through BookInfoRepository. show builds the summary text from BookInfo.rows,
 * and its edit button calls edit, which assembles the form from editField rows and editButton
 * buttons inside a scrollable column. The save handler is attached only in the dialog's show
 * listener. From then on a blank title blocks saving, and any other input is sent on the
 * activity's lifecycleScope. On success the caller's onSaved gets the updated entity before the
 * editor closes; on failure a toast appears and the form stays open.
 */
package com.zentano.shuhe.ui.common

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.data.BookInfoRepository
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.model.EditableBookInfo
import com.zentano.shuhe.ui.widget.BoundedScrollView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

object BookInfoDialog {
    fun show(
        activity: AppCompatActivity,
        book: BookEntity,
        percent: Float,
        onSaved: (BookEntity) -> Unit
    ) {
        // Each summary line is the label string, a full-width colon, then the row value, with one
        // row per line; the edit button passes the same book and callback on to edit.
        val dialog = MaterialAlertDialogBuilder(
            activity,
            R.style.Theme_Shuhe_Dialog_Readable
        )
            .setTitle(book.title)
            .setMessage(
                BookInfo.rows(book, percent).joinToString("\n") {
                    "${activity.getString(it.labelRes)}：${it.value}"
                }
            )
            .setNegativeButton(R.string.book_info_close, null)
            .setPositiveButton(R.string.book_info_edit) { _, _ ->
                edit(activity, book, onSaved)
            }
        dialog.showWithShuheButtons()
    }

    /**
     * Converts density-independent units to whole pixels by truncation, e.g. 20 at density 2.625
     * gives 52.5, stored as 52.
     */
    private fun Int.dp(activity: AppCompatActivity): Int =
        (this * activity.resources.displayMetrics.density).toInt()

    private fun edit(
        activity: AppCompatActivity,
        book: BookEntity,
        onSaved: (BookEntity) -> Unit
    ) {
        // The form column holds every field row plus the trailing hint.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, 12.dp(activity))
            isFocusableInTouchMode = true
        }
        // Each length cap becomes an input filter in editField, which is set after the initial
        // text, so a longer stored value is not cut until it is edited.
        val title = editField(activity, content, R.id.bookTitleInput, R.string.book_info_name, book.title, 512)
        val titleError = TextView(activity).apply {
            setText(R.string.book_info_name_required)
            textSize = 16f
            setTextColor(MaterialColors.getColor(this, R.attr.shuhe_ink))
            visibility = View.GONE
        }
        (title.parent as LinearLayout).addView(titleError)
        // Any change to the title hides the error again, so it only shows until the user next
        // types.
        title.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { titleError.visibility = View.GONE }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        val author = editField(activity, content, R.id.bookAuthorInput, R.string.book_info_author, book.author, 512)
        val publisher = editField(activity, content, R.id.bookPublisherInput, R.string.book_info_publisher, book.publisher, 512)
        val published = editField(activity, content, R.id.bookPublishedInput, R.string.book_info_published, book.publishedDate, 128)
        val identifier = editField(activity, content, R.id.bookIdentifierInput, R.string.book_info_identifier, book.identifier, 1024)
        val language = editField(activity, content, R.id.bookLanguageInput, R.string.book_info_language, book.language, 32)
        // Description is the only multiline field and has the largest cap, 65,535 characters.
        val description = editField(activity, content, R.id.bookDescriptionInput, R.string.book_info_summary, book.description, 65_535, true)
        val hint = TextView(activity).apply {
            setText(R.string.book_info_edit_hint)
            textSize = 15f
            setTextColor(MaterialColors.getColor(this, R.attr.shuhe_ink_secondary))
        }
        content.addView(hint)
        // Only the form scrolls; the heading and button row stay outside it.
        val scrollView = BoundedScrollView(activity).apply {
            addView(content)
        }
        // A plain Dialog is used so the layout and buttons are fully custom; requestWindowFeature
        // has to run before setContentView.
        val dialog = Dialog(activity, R.style.Theme_Shuhe_Dialog_Editor).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val screen = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(activity), 20.dp(activity), 20.dp(activity), 16.dp(activity))
            setBackgroundColor(
                MaterialColors.getColor(activity, R.attr.shuhe_paper, Color.WHITE)
            )
            isFocusableInTouchMode = true
        }
        TextView(activity).apply {
            setText(R.string.book_info_edit)
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(MaterialColors.getColor(this, R.attr.shuhe_ink))
        }.also {
            screen.addView(it, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 16.dp(activity) })
        }
        // Height 0 with weight 1 gives the scroll area whatever height is left between the heading
        // and the button row, which keeps the buttons on screen however long the form is.
        screen.addView(scrollView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        val cancel = editButton(activity, R.string.cancel)
        val save = editButton(activity, R.string.book_info_save)
        // Cancel and save share the row equally, each with weight 1, and a 12dp gap after cancel.
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cancel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = 12.dp(activity)
            })
            addView(save, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            screen.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16.dp(activity) })
        }
        dialog.setContentView(screen, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        cancel.setOnClickListener { dialog.dismiss() }
        // Runs once the dialog is shown; until then save has no click listener.
        dialog.setOnShowListener {
            save.setOnClickListener {
                // A title of only whitespace counts as blank: nothing is saved, and the form
                // scrolls to the top and focuses the title so the error is in view.
                if (title.text.toString().isBlank()) {
                    titleError.visibility = View.VISIBLE
                    scrollView.smoothScrollTo(0, 0)
                    title.requestFocus()
                    return@setOnClickListener
                }
                // The values are passed untrimmed, in this positional order, to EditableBookInfo.
                val request = EditableBookInfo(
                    title.text.toString(),
                    author.text.toString(),
                    publisher.text.toString(),
                    published.text.toString(),
                    identifier.text.toString(),
                    language.text.toString(),
                    description.text.toString()
                )
                // The controls and back or outside cancel are locked while the request runs, so it
                // cannot be sent twice and the dialog cannot be closed mid-save.
                save.isEnabled = false
                save.setText(R.string.book_info_saving)
                cancel.isEnabled = false
                dialog.setCancelable(false)
                // The coroutine is tied to the activity's lifecycle, so it is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch {
                    try {
                        val updated = BookInfoRepository(activity.applicationContext).save(
                            book.id,
                            request
                        )
                        // onSaved runs before dismiss, so the caller gets the updated entity while
                        // the editor is still up.
                        onSaved(updated)
                        dialog.dismiss()
                    } catch (expected: CancellationException) {
                        throw expected
                    } catch (error: Exception) {
                        Toast.makeText(
                            activity,
                            R.string.book_info_save_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    } finally {
                        // Restores the controls after every outcome; after a successful save this
                        // also touches the already dismissed dialog.
                        save.isEnabled = true
                        save.setText(R.string.book_info_save)
                        cancel.isEnabled = true
                        dialog.setCancelable(true)
                    }
                }
            }
            dialog.window?.apply {
                // Width is the screen width minus 32dp, capped at 584dp: on a 1080px screen at
                // density 3, 1080 − 96 = 984 is below 1752, so the width is 984px.
                setLayout(
                    minOf(
                        activity.resources.displayMetrics.widthPixels - 32.dp(activity),
                        584.dp(activity)
                    ),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The keyboard stays hidden when the editor opens, and when it does appear the
                // window resizes, so the weighted scroll area shrinks instead of being covered.
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            // Moving focus to the focusable root keeps any input from taking focus when the editor
            // opens.
            screen.requestFocus()
        }
        dialog.show()
    }

    /**
     * Inflates one label-and-input row, appends it to parent and returns the input; each input
     * gets the caller's id so rows inflated from the same layout stay distinct, and the label's
     * labelFor points to that id.
     */
    private fun editField(
        activity: AppCompatActivity,
        parent: LinearLayout,
        id: Int,
        label: Int,
        value: String?,
        maxLength: Int,
        multiline: Boolean = false
    ): EditText {
        val view = activity.layoutInflater.inflate(R.layout.view_book_info_field, parent, false)
        val input = view.findViewById<EditText>(R.id.fieldInput)!!
        input.id = id
        input.setText(value.orEmpty())
        // Replaces any filters the layout defined.
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        // Multiline inputs grow from 3 to 8 lines, with text anchored top-start; all others are
        // single line.
        if (multiline) {
            input.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            input.minLines = 3
            input.maxLines = 8
            input.gravity = Gravity.TOP or Gravity.START
        } else {
            input.isSingleLine = true
        }
        view.findViewById<TextView>(R.id.fieldLabel)!!.apply {
            setText(label)
            labelFor = id
        }
        parent.addView(view)
        return input
    }

    /**
     * Builds the editor's buttons at 18sp; minHeight and minimumHeight are both set, so no button
     * is shorter than 48dp.
     */
    private fun editButton(
        activity: AppCompatActivity,
        text: Int
    ): AppCompatButton =
        AppCompatButton(activity).apply {
            setText(text)
            textSize = 18f
            isAllCaps = false
            applyShuheDialogButtonAppearance()
            setBackgroundResource(R.drawable.bg_button_accent)
            minHeight = 48.dp(activity)
            minimumHeight = 48.dp(activity)
            setPadding(8.dp(activity), 8.dp(activity), 8.dp(activity), 8.dp(activity))
        }
}
