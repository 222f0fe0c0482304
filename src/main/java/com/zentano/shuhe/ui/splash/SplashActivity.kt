package com.zentano.shuhe.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.updateLayoutParams
import com.zentano.shuhe.databinding.ActivitySplashBinding
import com.zentano.shuhe.ui.common.ImmersiveBars
import com.zentano.shuhe.ui.main.MainActivity

/**
 * Cold-launch splash showing the brand mark at [BRAND_WIDTH_RATIO] of the screen
 * width. Once the first frame is drawn and the window is resumed and focused, the
 * mark is held for [HOLD_MS] and then [MainActivity] is launched.
 *
 * This Activity is a transient router: it never creates reader/library UI.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    /**
     * Set once the next screen is started, so neither a late callback nor a re-armed hold can
     * launch it twice.
     */
    private var launched = false
    private var firstFrameDrawn = false
    private var resumed = false
    private val handler = Handler(Looper.getMainLooper())

    private val goNext = Runnable { launchLibrary() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started on top of an existing task: nothing to show.
        if (!isTaskRoot) {
            finish()
            return
        }
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersiveBars.makeTransparent(this)
        sizeBrandMark()
        // Start the hold only after the first frame has been drawn, so it never
        // runs out before the mark is on screen.
        OneShotPreDrawListener.add(binding.root) { binding.root.post {
            // The post runs after the pre-draw pass, so the frame is actually drawn by the time
            // the flag is set.
            firstFrameDrawn = true
            scheduleNext()
        } }
    }

    private fun sizeBrandMark() {
        // For example, 1080 px × 0.377 = 407.16, which truncates to 407 px.
        val markWidth = (resources.displayMetrics.widthPixels * BRAND_WIDTH_RATIO).toInt()
        binding.brandMark.updateLayoutParams { this.width = markWidth }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        scheduleNext()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus also lands here; the check then fails, so any pending launch is only
        // cancelled.
        scheduleNext()
    }

    /** One place that (re)arms the hold once EVERY condition is simultaneously true. */
    private fun scheduleNext() {
        // Always cancel first, so calls from frame, resume and focus never stack two launches and
        // each re-arm restarts the full hold.
        handler.removeCallbacks(goNext)
        if (firstFrameDrawn && resumed && hasWindowFocus() && !launched) {
            handler.postDelayed(goNext, HOLD_MS)
        }
    }

    override fun onPause() {
        // Cancel the pending launch; it is re-armed on the next resume.
        resumed = false
        handler.removeCallbacks(goNext)
        super.onPause()
    }

    private fun launchLibrary() {
        // Checked again because focus or resume can change after posting and before this runs.
        if (launched || !resumed || !hasWindowFocus() || isFinishing || isDestroyed) return
        launched = true
        startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_RESUME_READING, true))
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(goNext)
        super.onDestroy()
    }

    private companion object {
        /** How long the brand mark is held before the next screen is launched. */
        const val HOLD_MS = 1800L

        /** Share of the screen width the brand mark is drawn at. */
        const val BRAND_WIDTH_RATIO = 0.377f
    }
}
