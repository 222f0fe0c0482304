package com.zentano.shuhe.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A fresh app database for each test: Robolectric gives every test a new data directory, but
 * ShuheDatabase keeps its instance in a static field across tests of one sandbox.
 */
fun freshScreensDatabase(): ShuheDatabase {
    val field = ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as ShuheDatabase?)?.close()
    field.set(null, null)
    return ShuheDatabase.get(RuntimeEnvironment.getApplication())
}

/**
 * Runs the main looper until [done] holds (Room answers on its own threads) or 5 s have passed;
 * returns whether it holds.
 */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Saves the activity's window as target/screenshots/<name>.png. */
fun saveScreenshot(activity: Activity, name: String) {
    val decor = activity.window.decorView
    val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(shot))
    val file = File("target/screenshots/$name.png")
    file.parentFile!!.mkdirs()
    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
