/*
 * Checks rules below the screens without composing anything: version order and release picking in
 * UpdateManager, the proxy prefix, per-account settings, subtitle parsing, and the view models'
 * server calls against the shared TestServer. Tests that wait on the server poll with waitFor,
 * which tries 100 times 100 ms apart, about ten seconds, and then asserts the condition once more.
 * Several tests change shared singletons such as AccountDataCache, AppSettingsStore and
 * UserInfoMemoryCache, and put them back at the end.
 */
package com.minono.fntv.client

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.minono.fntv.client.data.model.UserInfo
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.data.store.AccountDataCache
import com.minono.fntv.client.data.store.AppSettingsStore
import com.minono.fntv.client.data.store.UserInfoMemoryCache
import com.minono.fntv.client.manager.LoginStateManager
import com.minono.fntv.client.manager.UpdateInfo
import com.minono.fntv.client.manager.UpdateManager
import com.minono.fntv.client.utils.HlsSubtitleUtil
import com.minono.fntv.client.utils.parseSubtitle
import com.minono.fntv.client.utils.textAt
import com.minono.fntv.client.viewmodel.LogoutViewModel
import com.minono.fntv.client.viewmodel.PlayRecordViewModel
import com.minono.fntv.client.viewmodel.UpdateStatus
import com.minono.fntv.client.viewmodel.UpdateViewModel
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The update check, sign-out and the rules under the jobs. */
class RulesTest {
    /**
     * Touching TestServer here logs in and starts Koin if no test has done so yet.
     */
    private val server = TestServer.server

    private fun waitFor(condition: () -> Boolean) {
        repeat(100) { if (condition()) return else Thread.sleep(100) }
        assertTrue(condition())
    }

    /** A closing player window clears its view models as it sends the last play record. */
    @Test
    fun playRecordSentAsItsViewModelIsClearedStillLands() {
        val viewModel = PlayRecordViewModel()
        // Cancelling the scope first mimics a view model that has been cleared; the record still
        // lands because io launches with CoroutineStart.ATOMIC, which cannot be cancelled before
        // it starts.
        viewModel.viewModelScope.cancel()
        viewModel.record("m3", 77)
        waitFor { server.records["m3"] == 77 }
    }

    @Test
    fun versionsOrderWithPrereleasesBelowTheirRelease() {
        assertTrue(UpdateManager.compareVersions("1.2.0-beta.1", "1.2.0") < 0)
        // Numeric parts compare as numbers, so beta.10 ranks above beta.2 and 1.10.0 above 1.9.1.
        assertTrue(UpdateManager.compareVersions("1.2.0-beta.10", "1.2.0-beta.2") > 0)
        assertTrue(UpdateManager.compareVersions("1.10.0", "1.9.1") > 0)
    }

    @Test
    fun skippedVersionIsOfferedOnlyByAForcedCheckAndPrereleasesOnlyWhenIncluded() {
        // With current version 1.0.0, 0.9.0 is never newer and 1.2.0-rc.1 wins only when
        // prereleases are included. A skipped 1.1.0 is dropped unless the check is forced. From
        // 1.1.0 nothing newer remains without prereleases, even when forced.
        val releases = listOf(UpdateInfo("1.1.0"), UpdateInfo("1.2.0-rc.1", prerelease = true), UpdateInfo("0.9.0"))
        assertEquals("1.1.0", UpdateManager.pickUpdate(releases, "1.0.0", false, "", false)?.version)
        assertEquals("1.2.0-rc.1", UpdateManager.pickUpdate(releases, "1.0.0", true, "", false)?.version)
        assertNull(UpdateManager.pickUpdate(releases, "1.0.0", false, "1.1.0", false))
        assertEquals("1.1.0", UpdateManager.pickUpdate(releases, "1.0.0", false, "1.1.0", true)?.version)
        assertNull(UpdateManager.pickUpdate(releases, "1.1.0", false, "", true))
    }

    @Test
    fun downloadsGoThroughTheProxyPrefixWhenOneIsSet() {
        val info = UpdateInfo(url = "http://host/a.zip")
        // A blank proxy, here one space, leaves the url as it is; a set proxy is put in front of
        // the full url.
        assertEquals("http://host/a.zip", UpdateManager.downloadUrl(info, " "))
        assertEquals("https://proxy/http://host/a.zip", UpdateManager.downloadUrl(info, "https://proxy/"))
    }

    @Test
    fun settingsAreKeptApartPerAccount() {
        // The signed-in user is saved and put back, so later tests read their own account's
        // settings.
        val signedIn = UserInfoMemoryCache.userInfo.value
        UserInfoMemoryCache.userInfo.value = UserInfo("account-a")
        AppSettingsStore.githubResourceProxyUrl = "https://a/"
        UserInfoMemoryCache.userInfo.value = UserInfo("account-b")
        AppSettingsStore.githubResourceProxyUrl = "https://b/"
        UserInfoMemoryCache.userInfo.value = UserInfo("account-a")
        assertEquals("https://a/", AppSettingsStore.githubResourceProxyUrl)
        UserInfoMemoryCache.userInfo.value = signedIn
    }

    @Test
    fun subtitleTimesOfSrtAndWebVttAndTheCueAfterASeekIntoIt() {
        // Carriage returns are dropped and cues come back sorted by start: 00:00:01,000 gives 1000
        // and 00:01:02,500 gives 62,500, though B comes second in the text.
        val srt = parseSubtitle("1\r\n00:01:02,500 --> 00:01:04,000\r\nA\r\n\r\n2\r\n00:00:01,000 --> 00:00:02,000\r\nB")
        assertEquals(listOf(1000L, 62_500L), srt.map { it.startMillis })
        // In 01:02.5 the fraction is padded to 500 ms, giving 62,500; the cue setting after the
        // end time and the <b> tags are stripped. The end is exclusive, so 63,999 shows C and
        // 64,000 shows nothing.
        val vtt = parseSubtitle("WEBVTT\n\n01:02.5 --> 01:04.000 align:start\n<b>C</b>")
        assertEquals(62_500L to 64_000L, vtt[0].startMillis to vtt[0].endMillis)
        assertEquals("C", vtt.textAt(64_000 - 1))
        assertEquals("", vtt.textAt(64_000))
        val cues = mutableStateOf(parseSubtitle(""))
        // Uses the subtitle the server built from item m1's data; after a reset at 8,000 ms only
        // cues ending after that are kept, and the first one left starts at 6,000.
        val util = HlsSubtitleUtil(server.subtitles.values.first { it.fileGuid == "f-m1" }.guid, cues)
        util.load()
        util.resetCue("seeked", 8_000.0)
        assertEquals("第二句台词", cues.value.textAt(8_000))
        assertEquals(6_000L, cues.value.first().startMillis)
    }

    @Test
    fun updateCheckFindsDownloadsAndDeletesTheRelease() {
        val viewModel = UpdateViewModel()
        AppSettingsStore.includePrerelease = false
        AppSettingsStore.githubResourceProxyUrl = ""
        viewModel.checkForUpdate(true)
        waitFor { viewModel.latestVersion.value?.version == "1.1.0" }
        // Forced, so a file left from an earlier run is fetched again; the server sends 3 shl 20
        // bytes (3 MiB), which the length check expects.
        viewModel.downloadUpdate(viewModel.latestVersion.value!!, true)
        waitFor { viewModel.status.value is UpdateStatus.Downloaded }
        val file = (viewModel.status.value as UpdateStatus.Downloaded).file
        assertEquals(3L shl 20, file.length())
        viewModel.deleteUpdate(viewModel.latestVersion.value!!)
        assertFalse(file.exists())
    }

    @Test
    fun signOutEndsTheSessionOnTheServer() {
        val token = AccountDataCache.token
        // Logout goes through the view model's server call; the old token is then put back by hand
        // to show that the server now refuses it.
        LoginStateManager.logout(LogoutViewModel())
        waitFor { !LoginStateManager.isLoggedIn.value }
        AccountDataCache.token = token
        assertTrue(runCatching { FnApi.get<UserInfo>("/user/info") }.isFailure)
        // Signs in again, so tests that run afterwards have a valid token.
        LoginStateManager.login(AccountDataCache.baseUrl, "admin", "admin")
    }
}
