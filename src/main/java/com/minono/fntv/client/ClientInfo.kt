package com.minono.fntv.client

object ClientInfo {
    const val APP_NAME = "FnTV Client"
}

object BuildConfig {
    const val APP_VERSION = "1.0.0"
}

enum class Platform { Windows, MacOS, Linux }

/**
 * Matched by prefix of the lowercased os.name; anything that is neither Windows nor macOS counts
 * as Linux.
 */
fun currentPlatform(): Platform = System.getProperty("os.name").lowercase().let {
    when {
        it.startsWith("win") -> Platform.Windows
        it.startsWith("mac") -> Platform.MacOS
        else -> Platform.Linux
    }
}

/** A setting from a -D property (such as fntv.server) or its environment variable (FNTV_SERVER). */
fun setting(name: String, default: String): String =
    System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')) ?: default
