/*
 * Holds process-wide account state and two kinds of settings. AccountDataCache keeps the server
 * and token that FnApi and the image headers use; UserInfoMemoryCache keeps the signed-in user,
 * whose guid selects the preferences node of AppSettingsStore. Store is plain Compose state for
 * appearance, and AppTheme reads and writes it.
 */
package com.minono.fntv.client.data.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coil3.network.NetworkHeaders
import com.minono.fntv.client.data.model.UserInfo
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow

/** The server and the token of the signed-in account. */
object AccountDataCache {
    /**
     * Set by login without trailing slashes; empty until then.
     */
    var baseUrl = ""
    /**
     * Sent as the Authorization header value as is, with no scheme prefix; empty until login.
     */
    var token = ""

    fun getFnOfficialBaseUrl() = baseUrl

    /**
     * Only the token is cleared, and the base URL remains.
     */
    fun clear() {
        token = ""
    }
}

/**
 * Null before login and after logout.
 */
object UserInfoMemoryCache {
    val userInfo = MutableStateFlow<UserInfo?>(null)
}

/** Settings of the signed-in account, kept on this machine apart from every other account's. */
object AppSettingsStore {
    /**
     * Resolved again on every access from the current user's guid, so the settings follow
     * whichever account is signed in. With no user, all reads and writes go to the node named with
     * an empty guid.
     */
    private val node: Preferences
        get() = Preferences.userRoot().node("fntv-client/account-" + (UserInfoMemoryCache.userInfo.value?.guid ?: ""))

    /**
     * Each property reads and writes the node directly, with no copy in memory; the defaults apply
     * until a value is put.
     */
    var githubResourceProxyUrl: String
        get() = node.get("githubResourceProxyUrl", "")
        set(value) = node.put("githubResourceProxyUrl", value)
    var includePrerelease: Boolean
        get() = node.getBoolean("includePrerelease", false)
        set(value) = node.putBoolean("includePrerelease", value)
    var autoDownloadUpdates: Boolean
        get() = node.getBoolean("autoDownloadUpdates", false)
        set(value) = node.putBoolean("autoDownloadUpdates", value)
    var skippedVersion: String
        get() = node.get("skippedVersion", "")
        set(value) = node.put("skippedVersion", value)
    /**
     * Defaults to "16:9" until setPlayerWindowAspectRatio stores another ratio.
     */
    val playerWindowAspectRatio: String get() = node.get("playerWindowAspectRatio", "16:9")
    /**
     * Autoplay is on until setAutoPlay turns it off.
     */
    val autoPlay: Boolean get() = node.getBoolean("autoPlay", true)

    fun setPlayerWindowAspectRatio(ratio: String) = node.put("playerWindowAspectRatio", ratio)

    fun setAutoPlay(autoPlay: Boolean) = node.putBoolean("autoPlay", autoPlay)
}

/** Appearance of the whole window: dark mode (own choice or the system's) and the global scale. */
class Store {
    /**
     * The user's own dark choice, used only when followingSystem is false.
     */
    private var darkChoice by mutableStateOf(false)
    private var followingSystem by mutableStateOf(true)
    /**
     * Written by AppTheme from isSystemInDarkTheme after each composition.
     */
    var systemDark by mutableStateOf(false)
    /**
     * While following the system, the setter only stores the choice, which shows once following is
     * turned off.
     */
    var isDarkMode: Boolean
        get() = if (followingSystem) systemDark else darkChoice
        set(value) {
            darkChoice = value
        }
    /**
     * Multiplies every typography style in AppTheme, so 1 keeps the Material sizes.
     */
    var fontScale by mutableStateOf(1f)

    fun isFollowingSystemTheme() = followingSystem

    fun setFollowingSystemTheme(follow: Boolean) {
        followingSystem = follow
    }

    /**
     * Built from the token at the time of the call, for the Coil image requests to the server.
     */
    fun getFnImgHeaders() = NetworkHeaders.Builder().set("Authorization", AccountDataCache.token).build()
}
