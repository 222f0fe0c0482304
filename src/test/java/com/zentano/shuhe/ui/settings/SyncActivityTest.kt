/*
 * Drives the sync settings screen through its views and checks what each action writes to
 * SyncStore and NoteStore. Tests open the activity on a tab with open() and type into fields or
 * tap views. Work that runs off the main thread is awaited with until(), which idles the main
 * looper between polls. Tests that reach the server create their own ApacheDav, store it in server
 * so it is closed afterwards, and fill the custom source fields with configure().
 */
package com.zentano.shuhe.ui.settings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zentano.shuhe.R
import com.zentano.shuhe.sync.ApacheDav
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.SyncStore
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The sync settings screen, driven through its views; the library tab talks to a real WebDAV server (apache2). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class SyncActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the tests that contact the server create one; stop() closes it when set.
     */
    private var server: ApacheDav? = null

    /**
     * runCatching swallows the error a second initialize raises once an earlier test has set
     * WorkManager up.
     */
    @Before fun workManager() {
        // The manifest's androidx.startup provider does not run under Robolectric.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
    }

    @After fun stop() { server?.close() }

    /**
     * Returns the controller after create, start and resume, so a test can still pause the screen.
     * The default opens the library tab.
     */
    private fun open(service: String? = SyncActivity.SERVICE_LIBRARY) =
        Robolectric.buildActivity(SyncActivity::class.java, SyncActivity.intent(app, service)).setup()

    /**
     * Each helper throws through !! if the id is not in the current layout.
     */
    private fun <T : View> SyncActivity.view(id: Int): T = findViewById<T>(id)!!
    private fun SyncActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun SyncActivity.shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun SyncActivity.type(id: Int, value: String) = view<EditText>(id).setText(value)
    private fun SyncActivity.tap(id: Int) = view<View>(id).performClick()

    /** Runs the main looper until [ready] gives a value (the screen's work also runs on IO threads). */
    private fun <T : Any> until(what: String, ready: () -> T?): T {
        // Up to 3000 polls 20 ms apart, so a wait gives up after roughly a minute of sleeping.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            ready()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Fills the custom server fields for the WebDAV server and turns library sync on, as a user would. */
    private fun SyncActivity.configure(dav: ApacheDav, password: String = dav.password, enable: Boolean = true) {
        // Choosing the custom source comes first because its fields are hidden while the note
        // source is selected.
        tap(R.id.sourceCustom)
        type(R.id.editUrl, dav.url)
        type(R.id.editAccount, dav.user)
        type(R.id.editPassword, password)
        type(R.id.editRoot, "书库 test")
        // Setting isChecked fires the switch's listener, which writes SyncStore.enabled straight
        // away.
        view<CompoundButton>(R.id.switchEnabled).isChecked = enable
    }

    private fun dialogText(): String {
        val dialog = until("a dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        // If the dialog has no message view, the safe call yields null and toString turns it into
        // the string "null".
        return dialog.findViewById<TextView>(android.R.id.message)?.text.toString()
    }

    private fun screenshot(activity: SyncActivity, name: String) {
        // Idles first so layout and posted updates finish before drawing. The bitmap takes the
        // decor view's laid-out size, and the PNG goes under target/screenshots.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun opensOnTheNamedTabAndSwitchesTabs() {
        val activity = open(SyncActivity.SERVICE_LIBRARY).get()
        assertTrue(activity.shown(R.id.libraryPanel) && activity.shown(R.id.scopeSection) && activity.shown(R.id.btnTest))
        assertFalse(activity.shown(R.id.notePanel))
        screenshot(activity, "sync_library")
        activity.tap(R.id.tabNote)
        assertTrue(activity.shown(R.id.notePanel))
        // The test-connection button and the scope section belong to the library tab only.
        assertFalse(activity.shown(R.id.libraryPanel) || activity.shown(R.id.btnTest) || activity.shown(R.id.scopeSection))
        // Without a service extra the screen opens on the note tab.
        assertTrue(open(null).get().shown(R.id.notePanel))
    }

    @Test fun noteTabShowsItsEndpointTokenAndStatus() {
        // The token is saved before opening so the tab reads it when it is created.
        NoteStore(app).saveToken("token-1")
        val activity = open(SyncActivity.SERVICE_NOTE).get()
        assertEquals(NoteStore(app).endpoint, activity.text(R.id.editNoteUrl))
        // A null key listener means the endpoint field shows the address but cannot be typed into.
        assertEquals(null, activity.view<EditText>(R.id.editNoteUrl).keyListener)
        assertEquals("token-1", activity.text(R.id.editNoteToken))
        // Disabled: the status says so and the action bar is hidden.
        assertEquals("同步已暂停", until("note status") { activity.text(R.id.txtNoteStatus).ifBlank { null } })
        assertFalse(activity.shown(R.id.actionBar))
        activity.view<CompoundButton>(R.id.switchNoteEnabled).isChecked = true
        // Turning the switch on saves the enabled flag and shows the action bar in the same step.
        assertTrue(NoteStore(app).enabled && activity.shown(R.id.actionBar))
        screenshot(activity, "sync_note")
    }

    @Test fun customUrlSurvivesSwitchingToTheNoteSourceAndBack() {
        val controller = open()
        val activity = controller.get()
        activity.tap(R.id.sourceCustom)
        activity.type(R.id.editUrl, "http://127.0.0.1:1/dav")
        activity.tap(R.id.sourceNote)
        assertEquals("note", SyncStore(app).source)
        // The note source puts its own endpoint plus "/dav" in the URL field and hides the custom
        // fields. Switching back restores both the field and the stored custom URL.
        assertEquals(NoteStore(app).endpoint + "/dav", activity.text(R.id.editUrl))
        assertFalse(activity.shown(R.id.webdavCustomFields))
        activity.tap(R.id.sourceCustom)
        assertEquals("http://127.0.0.1:1/dav", activity.text(R.id.editUrl))
        assertEquals("http://127.0.0.1:1/dav", SyncStore(app).url)
    }

    @Test fun serverFieldsAreSavedWhenLeavingTheScreen() {
        val controller = open()
        val dav = ApacheDav().also { server = it }
        // Left disabled, so leaving the screen queues no background sync.
        controller.get().configure(dav, enable = false)
        // The assertions read SyncStore only after pause, which is when the typed fields are
        // saved.
        controller.pause()
        val store = SyncStore(app)
        // The password is checked through loadPassword, not a plain property.
        assertEquals(listOf(dav.url, dav.user, dav.password, "书库 test"), listOf(store.url, store.username, store.loadPassword(), store.root))
        assertTrue(store.isConfigured())
    }

    @Test fun enableSwitchTurnsLibrarySyncOnAndOff() {
        val activity = open().get()
        val switch = activity.view<CompoundButton>(R.id.switchEnabled)
        switch.isChecked = true
        assertTrue(SyncStore(app).enabled && activity.shown(R.id.actionBar))
        switch.isChecked = false
        assertFalse(SyncStore(app).enabled || activity.shown(R.id.actionBar))
    }

    @Test fun scopeChipsChooseWhatIsSynced() {
        val activity = open().get()
        activity.view<CompoundButton>(R.id.chipBooks).isChecked = false
        activity.view<CompoundButton>(R.id.chipLog).isChecked = false
        activity.view<CompoundButton>(R.id.switchTypography).isChecked = true
        val options = SyncStore(app).options
        // The order is books, progress, highlights, log, typography. Progress and highlights were
        // not touched and read true.
        assertEquals(listOf(false, true, true, false, true), listOf(options.books, options.progress, options.highlights, options.log, options.typography))
    }

    @Test fun testConnectionReportsTheServerAnswer() {
        val dav = ApacheDav().also { server = it }
        val activity = open().get()
        activity.configure(dav)
        activity.tap(R.id.btnTest)
        // The wait accepts any answer starting with 连接, success or failure, so the assertion
        // itself decides that the correct password succeeds.
        assertEquals("连接成功", until("test result") { activity.text(R.id.txtDavFeedback).takeIf { it.startsWith("连接") } })
        activity.type(R.id.editPassword, "wrong")
        activity.tap(R.id.btnTest)
        // The same server with a wrong password must turn the feedback to a failure.
        until("failure") { activity.text(R.id.txtDavFeedback).takeIf { it.startsWith("连接失败") } }
    }

    @Test fun failedSyncShowsItsErrorDetails() {
        val dav = ApacheDav().also { server = it }
        val activity = open().get()
        activity.configure(dav, password = "wrong")
        activity.tap(R.id.btnSync)
        until("details button") { activity.takeIf { it.shown(R.id.btnDavDetails) } }
        activity.tap(R.id.btnDavDetails)
        val details = dialogText()
        // The details name the authentication error but must not contain the password that was
        // typed.
        assertTrue(details, details.contains("密码错误"))
        assertFalse(details, details.contains("wrong"))
    }

    @Test fun syncNowRunsAgainstTheServerAndShowsTheResult() {
        val dav = ApacheDav().also { server = it }
        val activity = open().get()
        activity.configure(dav)
        activity.tap(R.id.btnSync)
        // The last-result line appears only after the manual run has finished.
        until("last result") { activity.takeIf { it.shown(R.id.txtLastResult) } }
        assertTrue(activity.text(R.id.txtLastResult).startsWith("上次成功同步："))
        // The live status follows the projection once the run is over.
        assertEquals("已同步", until("synced status") { activity.text(R.id.txtStatus).takeIf { it == "已同步" } })
        // The run's record is offered as history.
        val history = until("history") { activity.takeIf { it.shown(R.id.btnDavHistory) } }
        assertTrue(history.text(R.id.btnDavHistory).startsWith("同步记录 · "))
        history.tap(R.id.btnDavHistory)
        assertTrue(dialogText().isNotBlank())
    }
}
