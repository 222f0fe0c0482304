package com.zentano.shuhe.eink

import android.util.Log
import android.view.View
import java.lang.reflect.Modifier

/**
 * EpdController bridge for Onyx e-ink devices.
 *
 * Every Onyx call is resolved by reflection. Missing SDK classes, device-specific mode names, or
 * manufacturer method changes make every request a harmless `false`.
 */
object EinkController {
    private const val TAG = "EinkController"
    /**
     * Reflection failures are cached as null, so the lookup is tried only once per process.
     */
    private val controller: Class<*>? by lazy {
        runCatching { Class.forName("com.onyx.android.sdk.api.device.epd.EpdController") }.getOrNull()
    }
    private val updateMode: Class<*>? by lazy {
        runCatching { Class.forName("com.onyx.android.sdk.api.device.epd.UpdateMode") }.getOrNull()
    }

    enum class Mode { FAST, QUALITY, FULL }

    /**
     * Both classes are required, because every call resolves a mode constant from UpdateMode.
     */
    val isOnyxDevice: Boolean get() = controller != null && updateMode != null

    fun applyDefaultMode(view: View, mode: Mode): Boolean =
        call(view, mode, listOf("setViewDefaultUpdateMode"))

    fun refresh(view: View, mode: Mode): Boolean =
        call(view, mode, listOf("invalidate", "refreshScreen", "postInvalidate"))

    private fun call(view: View, mode: Mode, methods: List<String>): Boolean {
        val controller = controller ?: return false
        val modeClass = updateMode ?: return false
        val ok = invokeMode(controller, modeClass, View::class.java, view, mode, methods)
        if (!ok) Log.d(TAG, "No compatible successful EPD call: $methods / $mode")
        return ok
    }

    /**
     * Resolve [mode] to manufacturer EPD constants and call the first static method in [methods]
     * that accepts `(viewType, modeValue)` and does not return `false`.
     */
    internal fun invokeMode(
        api: Class<*>,
        modes: Class<*>,
        viewType: Class<*>,
        view: Any,
        mode: Mode,
        methods: List<String>,
    ): Boolean {
        // Constants are tried in this order of preference. If no method accepts one constant, the
        // next name is tried, so GC is the fallback for QUALITY.
        val names = when (mode) {
            Mode.FAST -> listOf("DU", "FAST", "A2")
            Mode.QUALITY -> listOf("REGAL", "GU", "GC", "QUALITY")
            Mode.FULL -> listOf("GC", "FULL")
        }
        for (name in names) {
            // Only public static fields are seen, compared case-insensitively.
            val field = modes.fields.firstOrNull {
                it.name.equals(name, ignoreCase = true) && Modifier.isStatic(it.modifiers)
            } ?: continue
            val value = runCatching { field.get(null) }.getOrNull() ?: continue
            for (methodName in methods) {
                val handled = runCatching {
                    // The method must declare exactly the constant's type. A void or non-Boolean
                    // result counts as handled. Only Boolean false or an exception moves on.
                    api.getMethod(methodName, viewType, field.type).invoke(null, view, value) != false
                }.getOrDefault(false)
                if (handled) return true
            }
        }
        return false
    }
}
