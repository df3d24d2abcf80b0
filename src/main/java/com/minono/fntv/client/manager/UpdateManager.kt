/*
 * Decides which release to offer and where to download it. compareVersions orders version strings
 * by their dot-separated pieces and then by any prerelease suffix. pickUpdate uses that ordering
 * to choose the newest eligible release from the list that fetchReleases reads. downloadUrl and
 * fileOf give the address and the local file for a chosen release.
 */
package com.minono.fntv.client.manager

import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.data.store.AccountDataCache
import com.minono.fntv.client.setting
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.io.IOException

/**
 * One release from the feed; url is the download address, whose last segment also names the local
 * file.
 */
data class UpdateInfo(val version: String = "", val notes: String = "", val prerelease: Boolean = false, val url: String = "")

object UpdateManager {
    /**
     * Downloads go under .fntv-client/updates in the user's home directory.
     */
    val folder = File(System.getProperty("user.home"), ".fntv-client/updates")

    /** Orders versions such as 1.2.0 and 1.2.0-beta.1; a prerelease sorts below its release. */
    fun compareVersions(a: String, b: String): Int {
        // Splits only at the first '-', so "1.2.0-rc-2" has the main part "1.2.0" and the suffix
        // "rc-2".
        val (mainA, preA) = a.removePrefix("v").split("-", limit = 2).let { it[0] to it.getOrNull(1) }
        val (mainB, preB) = b.removePrefix("v").split("-", limit = 2).let { it[0] to it.getOrNull(1) }
        comparePieces(mainA, mainB).let { if (it != 0) return it }
        return when {
            // The side without a suffix ranks higher, and two versions without suffixes compare
            // equal.
            preA == null || preB == null -> (preA == null).compareTo(preB == null)
            else -> comparePieces(preA, preB)
        }
    }

    /**
     * Missing pieces count as "0", so "1.2" equals "1.2.0". All-digit pieces compare as numbers,
     * so "10" is above "9"; any other pair compares as text, so "beta" is above "alpha".
     */
    private fun comparePieces(a: String, b: String): Int {
        val piecesA = a.split(".")
        val piecesB = b.split(".")
        for (i in 0 until maxOf(piecesA.size, piecesB.size)) {
            val x = piecesA.getOrElse(i) { "0" }
            val y = piecesB.getOrElse(i) { "0" }
            val order = if (x.all(Char::isDigit) && y.all(Char::isDigit)) x.toLong().compareTo(y.toLong()) else x.compareTo(y)
            if (order != 0) return order
        }
        return 0
    }

    /** The newest release above the running version; a skipped one is offered again only by a forced check. */
    fun pickUpdate(releases: List<UpdateInfo>, current: String, includePrerelease: Boolean, skipped: String, force: Boolean) =
        releases.filter { includePrerelease || !it.prerelease }
            .maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
            ?.takeIf { compareVersions(it.version, current) > 0 && (force || it.version != skipped) }

    fun fetchReleases(): List<UpdateInfo> {
        // The fntv.update.feed property or its environment variable overrides the default, which
        // is "/releases" on the server outside the /v/api/v1 prefix.
        val feed = setting("fntv.update.feed", AccountDataCache.getFnOfficialBaseUrl() + "/releases")
        // Sent through open, so the account token goes to whichever feed is set.
        val response = FnApi.open("GET", feed, null, java.net.http.HttpResponse.BodyHandlers.ofByteArray())
        // Only status 200 is accepted here, and the body must be a JSON array of UpdateInfo.
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()}")
        return FnApi.mapper.readValue(response.body())
    }

    /**
     * A blank proxy means the direct URL. Otherwise the proxy's trailing slashes are removed, then
     * one slash and the full release URL are appended.
     */
    fun downloadUrl(info: UpdateInfo, proxy: String) = if (proxy.isBlank()) info.url else proxy.trimEnd('/') + "/" + info.url

    /**
     * Named by the URL's last path segment, so releases whose URLs end alike map to the same file.
     */
    fun fileOf(info: UpdateInfo) = File(folder, info.url.substringAfterLast('/'))
}
