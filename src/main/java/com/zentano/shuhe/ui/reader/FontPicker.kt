/*
 * Shows a bottom-sheet dialog that lists font options in a WebView page loaded from app assets.
 * The options, the current id and the theme colors are packed into one JSON payload and handed to
 * the page's init script once it finishes loading. After that, each edit in the search field sends
 * the typed text to the page's filter script. The page reports a choice through the bridge object,
 * which checks the id, dismisses the dialog and calls onPick on the UI thread. Dismissing the
 * dialog, by any route, tears the WebView down.
 */
package com.zentano.shuhe.ui.reader

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.model.FontRef
import com.zentano.shuhe.databinding.DialogFontPickerBinding
import org.json.JSONArray
import org.json.JSONObject

/**
 * Font chooser backed by a local WebView. List rendering and filtering happen
 * in the page; the chosen id comes back through a JavaScript bridge.
 */
object FontPicker {
    data class Option(
        val id: String,
        val label: String,
    )

    @SuppressLint("SetJavaScriptEnabled")
    fun show(
        activity: Activity,
        options: List<Option>,
        current: String,
        bold: Boolean,
        onPick: (String) -> Unit,
    ) {
        /**
         * The dialog takes its theme from the stored typography preferences, so it matches the
         * reader.
         */
        val prefs = TypographyStore(activity).load()
        val dialog = ReaderTheme.dialog(activity, prefs, R.style.Theme_Shuhe_DialogFull)
        val binding = DialogFontPickerBinding.inflate(LayoutInflater.from(dialog.context))
        dialog.setContentView(binding.root)
        /**
         * Becomes true only after the page has loaded while the dialog is showing, and resets on
         * dismiss. It keeps filter calls from reaching the page before init or after the WebView
         * is destroyed.
         */
        var ready = false
        val view = binding.fontList
        val payload =
            JSONObject().apply {
                put(
                    "options",
                    JSONArray().apply {
                        options.forEach { option ->
                            put(
                                JSONObject().apply {
                                    put("id", option.id)
                                    put("label", option.label)
                                    // orEmpty turns a null stack into an empty string, so every
                                    // option still carries the key.
                                    put("fontStack", FontRef.cssFamily(option.id).orEmpty())
                                },
                            )
                        }
                    },
                )
                put("current", current)
                put("bold", bold)
                put("sample", activity.getString(R.string.font_preview_sample))
                put("empty", activity.getString(R.string.font_no_match))
                put("fallback", activity.getString(R.string.font_preview_fallback))
                // The colors are resolved from the dialog's themed view, so the page uses the same
                // ink and paper as the rest of the dialog.
                put("ink", binding.hexColor(R.attr.shuhe_ink))
                put("muted", binding.hexColor(R.attr.shuhe_ink_secondary))
                put("paper", binding.hexColor(R.attr.shuhe_paper))
            }
        view.setBackgroundColor(MaterialColors.getColor(binding.root, R.attr.shuhe_paper))
        view.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            // WebView text zoom is a percentage, so a system font scale of 1.3 gives 130.
            textZoom = (activity.resources.configuration.fontScale * 100).toInt()
        }
        view.addJavascriptInterface(
            object {
                @JavascriptInterface
                fun pick(id: String) {
                    // Ids that are not in the supplied options are dropped, so onPick only ever
                    // receives one of them.
                    if (options.none { it.id == id }) return
                    // Bridge methods are not called on the main thread, so dismissing the dialog
                    // and calling onPick are posted to the UI thread.
                    activity.runOnUiThread {
                        // A pick that arrives after the dialog or activity has gone is ignored.
                        if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        dialog.dismiss()
                        onPick(id)
                    }
                }
            },
            "ShuheFontBridge",
        )
        view.webViewClient =
            object : WebViewClient() {
                // Returning true cancels every navigation, so the WebView stays on the asset page.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = true

                override fun onPageFinished(
                    view: WebView,
                    url: String,
                ) {
                    // Skips init if the dialog was dismissed while the page was still loading.
                    if (!dialog.isShowing) return
                    ready = true
                    // The payload's JSON text is inserted directly as a script object literal.
                    // After init runs, the current search text is applied, so text typed before
                    // the page loaded still filters the list.
                    view.evaluateJavascript("ShuheFontPicker.init($payload)") { binding.showFilter(ready, view) }
                }
            }
        binding.fontSearch.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) = Unit

                override fun afterTextChanged(s: Editable?) = binding.showFilter(ready, view)
            },
        )
        /**
         * The bridge is removed and the view is detached from its parent before destroy is called.
         */
        dialog.setOnDismissListener {
            ready = false
            view.stopLoading()
            view.removeJavascriptInterface("ShuheFontBridge")
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        dialog.show()
        dialog.window?.run {
            // On a 2000 px tall display, the sheet is 1440 px high.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.72f).toInt())
            setGravity(Gravity.BOTTOM)
        }
        view.loadUrl("file:///android_asset/reader/font-picker.html")
    }

    private fun DialogFontPickerBinding.showFilter(
        ready: Boolean,
        view: WebView,
    ) {
        if (!ready) return
        // quote yields an escaped, quoted script string, so typing a"b sends "a\"b".
        val query = JSONObject.quote(fontSearch.text.toString())
        view.evaluateJavascript("ShuheFontPicker.filter($query)", null)
    }

    /**
     * The mask drops alpha, so 0xFF1A2B3C becomes #1a2b3c.
     */
    private fun DialogFontPickerBinding.hexColor(attr: Int): String = "#%06x".format(MaterialColors.getColor(root, attr) and 0xffffff)
}
