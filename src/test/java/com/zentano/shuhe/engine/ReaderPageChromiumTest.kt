package com.zentano.shuhe.engine

import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.format.HtmlCleaner
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs reader.js in Debian's headless Chromium on the page ReaderDocument.build makes. The test's
 * script stands in for ReaderBridge (window.ShuheBridge), records every callback and, after onReady,
 * runs [steps]; the results come back through the dumped DOM.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderPageChromiumTest {
    private val chapter = HtmlCleaner.cleanFragment(
        "<h2 class=\"shuhe-ch-title\">第一章 起</h2>\n" +
            (0 until 30).joinToString("\n") {
                "<p>段落$it：这是一段测试文字，用来检查分页与偏移。The <em>quick</em> fox &amp; 😀 $it. <a href=\"ch2.xhtml#n$it\">注$it</a></p>"
            } + "\n<p id=\"end\">终。</p>",
    )
    private val text = HtmlCleaner.plainText(chapter)

    @Test
    fun pageOpensTurnsAndMapsOffsetsAsHtmlCleanerCounts() {
        val r = run(
            """
            r.o1 = Shuhe.next() && Shuhe.currentOffset();
            r.e1 = Shuhe.pageEndOffset();
            r.pageText = (Shuhe.selectRange(r.o1, r.o1 + 12), Shuhe.selectionText());
            Shuhe.goToLastPage(); r.lastNext = Shuhe.next();
            Shuhe.goToOffset(1000); r.o1000 = Shuhe.currentOffset(); r.e1000 = Shuhe.pageEndOffset();
            r.anchor = Shuhe.goToAnchor('end') && [Shuhe.currentOffset(), Shuhe.pageEndOffset()];
            Shuhe.goToStart(); document.querySelector('a').click();
            """,
        )
        val calls = r.getJSONArray("calls")
        val ready = calls.getString(0)
        assertTrue(ready, ready.matches(Regex("onReady\\((\\d+),0,7,0\\)")))
        val total = ready.substringAfter('(').substringBefore(',').toInt()
        assertTrue(total > 2)
        assertEquals("onPageChanged($total,1,7)", calls.getString(1))
        // The page start offset and the text the page shows there agree with HtmlCleaner's count.
        val o1 = r.getInt("o1")
        assertTrue(o1 in 1 until r.getInt("e1"))
        assertEquals(text.substring(o1, o1 + 12), r.getString("pageText"))
        assertFalse(r.getBoolean("lastNext"))
        assertTrue(1000 in r.getInt("o1000") until r.getInt("e1000"))
        val anchor = r.getJSONArray("anchor")
        assertTrue(text.indexOf("终。") in anchor.getInt(0) until anchor.getInt(1))
        assertTrue(calls.toString(), calls.toList().contains("onInternalLink(ch2.xhtml#n0)"))
    }

    @Test
    fun marksSelectionPrefsAndAutoScrollWork() {
        val s = text.indexOf("The quick fox & 😀 3")
        val e = s + "The quick fox & 😀 3".length
        val r = run(
            """
            Shuhe.setHighlights([{id: 5, start: $s, end: $e, color: 'yellow', style: 'wavy', line: '#E8B200', fill: 'rgba(242,201,76,0.3)'}]);
            Shuhe.setBadges({5: '2'});
            var marks = document.querySelectorAll('.shuhe-hl[data-id="5"]');
            r.marked = Array.prototype.map.call(marks, function (m) { return m.textContent; }).join('');
            r.badge = marks[marks.length - 1].getAttribute('data-badge');
            r.hit = (function (b) { return Shuhe.hitTest(b.left + 2, b.top + 2); })(marks[0].getBoundingClientRect());
            marks[0].click();
            Shuhe.preview(10, 20, 'rgba(0,0,0,0.2)'); Shuhe.clearPreview();
            r.previews = document.querySelectorAll('.shuhe-preview').length;
            Shuhe.selectRange($s + 17, $e - 1);
            r.start = Shuhe.currentOffset();
            r.extended = Shuhe.selectRange(r.start, r.start + 4) || Shuhe.extendSelection(1);
            Shuhe.goToOffset(900); r.before = Shuhe.currentOffset();
            Shuhe.applyPrefs(Object.assign({}, init.prefs, {fontSize: 30, theme: 'night'}));
            r.after = Shuhe.currentOffset(); r.afterEnd = Shuhe.pageEndOffset();
            Shuhe.applyPrefs(Object.assign({}, init.prefs, {turn: 'scroll'}));
            Shuhe.startAutoScroll(20000);
            """,
            wait = "onAutoScrollEnd",
        )
        val calls = r.getJSONArray("calls").toList().map { it.toString() }
        // Marks split text nodes only: their text is HtmlCleaner's text of the range.
        assertEquals(text.substring(s, e), r.getString("marked"))
        assertEquals("2", r.getString("badge"))
        assertEquals("mark", r.getString("hit"))
        assertTrue(calls.contains("onHighlightTapped(5)"))
        assertEquals(0, r.getInt("previews"))
        // The selection starting inside the surrogate pair snaps outwards to whole graphemes.
        val sel = calls.map { it.removePrefix("onSelectionChanged(").removeSuffix(")") }
            .filter { it.startsWith("{") }.map(::JSONObject)
        assertEquals(s + 16, sel[0].getInt("start"))
        assertEquals(text.substring(s + 16, e - 1), sel[0].getString("text"))
        assertEquals(7, sel[0].getInt("documentId"))
        assertTrue(r.getBoolean("extended"))
        assertTrue(sel.last().getInt("end") > r.getInt("start") + 4)
        // A larger font keeps the page-start offset on the shown page.
        val before = r.getInt("before")
        assertTrue("$before in ${r.getInt("after")}..${r.getInt("afterEnd")}", before in r.getInt("after") until r.getInt("afterEnd"))
        assertTrue(calls.any { it.startsWith("onLayoutChanged(") })
        assertTrue(calls.contains("onAutoScrollEnd()"))
    }

    /** Builds the page, puts the bridge stand-in before reader.js and returns {calls, ...results}. */
    private fun run(steps: String, wait: String = "onReady"): JSONObject {
        val page = ReaderDocument.build(RuntimeEnvironment.getApplication(), chapter, 360, 640, TypographyPrefs(), true, documentId = 7)
        val init = Regex("Shuhe\\.init\\((\\{.*\\})\\);</script>").find(page)!!.groupValues[1]
        val driver = """<script>
            var calls = [], r = {}, init = $init;
            function done() { var e = document.createElement('pre'); r.calls = calls; e.id = 'result'; e.textContent = JSON.stringify(r); document.documentElement.appendChild(e); }
            window.ShuheBridge = {};
            ['onReady','onPageChanged','onLayoutChanged','onHighlightTapped','onCoReadingHighlightTapped','onInternalLink','onNearEnd','onAutoScrollEnd','onSelectionChanged'].forEach(function (n) {
              ShuheBridge[n] = function (p) {
                calls.push(n + '(' + p + ')');
                if (n === 'onReady') setTimeout(function () { $steps if ('$wait' === 'onReady') done(); }, 0);
                else if (n === '$wait') done();
              };
            });
            </script>"""
        return chromium(mapOf("page.html" to page.replaceFirst("<head>", "<head>$driver")))
    }

    @Test
    fun fontPickerListsFiltersAndPicks() {
        val assets = RuntimeEnvironment.getApplication().assets
        val html = assets.open("reader/font-picker.html").bufferedReader().readText()
        val driver = """<script>var picks = [];
            window.ShuheFontBridge = {pick: function (id) { picks.push(id); }};
            window.addEventListener('load', function () {
              ShuheFontPicker.init({options: [{id: 'default', label: '默认', fontStack: ''}, {id: 'kai', label: '楷体', fontStack: ''},
                {id: 'sys:Noto Serif', label: 'Noto Serif', fontStack: '"Noto Serif"'}], current: 'kai', bold: false,
                sample: '样例', empty: '无', fallback: 'fb', ink: '#222222', muted: '#666666', paper: '#ffffff'});
              ShuheFontPicker.filter('noto');
              var shown = [].filter.call(document.querySelectorAll('.row'), function (r) { return !r.hidden; });
              shown[0].click();
              ShuheFontPicker.filter('zzz');
              var e = document.createElement('pre'); e.id = 'result';
              e.textContent = JSON.stringify({picks: picks, shown: shown.length, empty: !document.getElementById('empty').hidden,
                current: document.querySelector('.current .label').textContent});
              document.body.appendChild(e);
            });</script>"""
        val r = chromium(
            mapOf(
                "page.html" to html.replaceFirst("<head>", "<head>$driver"),
                "fonts.js" to assets.open("reader/fonts.js").bufferedReader().readText(),
            ),
        )
        assertEquals("[\"sys:Noto Serif\"]", r.getJSONArray("picks").toString())
        assertEquals(1, r.getInt("shown"))
        assertTrue(r.getBoolean("empty"))
        assertEquals("楷体", r.getString("current"))
    }

    /** Writes [files] to a temp dir, dumps page.html's DOM with headless Chromium and returns #result's JSON. */
    private fun chromium(files: Map<String, String>): JSONObject {
        val dir = Files.createTempDirectory("reader-page").toFile()
        try {
            files.forEach { (name, text) -> File(dir, name).writeText(text) }
            val file = File(dir, "page.html")
            val proc = ProcessBuilder(
                "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--no-first-run", "--user-data-dir=${File(dir, "profile")}", "--window-size=360,640",
                "--virtual-time-budget=5000", "--dump-dom", file.toURI().toString(),
            ).redirectError(File(dir, "stderr.txt")).start()
            val out = proc.inputStream.bufferedReader().readText()
            assertTrue("chromium did not finish", proc.waitFor(120, TimeUnit.SECONDS))
            val result = Jsoup.parse(out).getElementById("result")?.text()
                ?: error("no result in the page; stderr: " + File(dir, "stderr.txt").readText().takeLast(2000))
            return JSONObject(result)
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun JSONArray.toList(): List<Any> = List(length()) { get(it) }
}
