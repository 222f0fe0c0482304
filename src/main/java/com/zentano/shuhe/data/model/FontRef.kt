/*
 * Encodes font choices as string ids: ids prefixed with sys: parse to System, all others parse to
 * Builtin, and System.id restores the prefix. cssFamily produces a quoted CSS family only for
 * system ids.
 */
package com.zentano.shuhe.data.model

/**
 * 字体的统一标识。
 *
 * - 内置字体：裸 id，如 "serif" / "sans-serif"。
 * - 系统字体：前缀 `sys:` + 字族名，如 "sys:Simsun"。
 */
sealed interface FontRef {
    val id: String

    data class Builtin(override val id: String) : FontRef
    data class System(val family: String) : FontRef {
        override val id: String get() = SYSTEM_PREFIX + family
    }

    companion object {
        const val SYSTEM_PREFIX = "sys:"

        fun parse(id: String): FontRef =
            if (id.startsWith(SYSTEM_PREFIX)) System(id.removePrefix(SYSTEM_PREFIX)) else Builtin(id)

        /**
         * 系统字体 id → 可放入 CSS font-family 的带引号字族名；否则 null。
         * 仅保留常见字族名字符。
         */
        fun cssFamily(id: String): String? {
            val family = (parse(id) as? System)?.family ?: return null
            val safe = sanitizeFamily(family)
            // If filtering leaves nothing, null is returned instead of an empty quoted name.
            return if (safe.isEmpty()) null else "\"$safe\""
        }

        internal fun sanitizeFamily(raw: String): String {
            val sb = StringBuilder()
            for (c in raw) {
                // Every other character is dropped, such as quotes or semicolons; e.g. Sim"sun;
                // becomes Simsun.
                if (c.isLetterOrDigit() || c == ' ' || c == '-' || c == '_' || c == '.' || c == '+') sb.append(c)
            }
            return sb.toString().trim()
        }
    }
}
