/*
 * Drives the real screens through the Compose test rule against the FnServer that TestServer
 * starts on loopback, and checks both what each screen shows and what reached the server. The
 * server, the login token and the Koin modules live in the TestServer object, so they are set up
 * once, on first use, for every test class that touches it. Each test composes its screen through
 * show, which stops the test clock and supplies a ViewModelStoreOwner and AppTheme. await then
 * steps that clock by hand until the screen or the server reaches the expected state. Tests run in
 * name order and share the server's in-memory state.
 */
package com.minono.fntv.client

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.minono.fntv.client.data.store.Store
import com.minono.fntv.client.manager.LoginStateManager
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.screen.SettingsScreen
import fnserver.FnServer
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runners.MethodSorters
import org.koin.core.context.startKoin
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.minono.fntv.client.data.model.response.ItemResponse
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.data.store.AccountDataCache
import com.minono.fntv.client.data.store.AppSettingsStore
import com.minono.fntv.client.ui.screen.MediaDbScreen
import com.minono.fntv.client.ui.screen.MovieDetailScreen
import com.minono.fntv.client.ui.screen.PlayerHost
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.minono.fntv.client.ui.component.common.MediaMoreFlyout
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

/**
 * Initialised on first access; logging in here stores the token in AccountDataCache, which tests
 * that change it must put back.
 */
object TestServer {
    val server = FnServer()
    val token: String

    init {
        LoginStateManager.login("http://localhost:${server.port}", "admin", "admin")
        token = AccountDataCache.token
        // Koin can be started only once per process, so this sits in a singleton rather than in a
        // test.
        startKoin { modules(appModule) }
    }
}

/** The jobs of the screens, composed inside the start's own providers against the server's stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = TestServer.server
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh player, whose
     * url, position and state the tests read directly.
     */
    private val player = MediampPlayer()

    /** As a window does, a ViewModelStoreOwner holds the screens' view models. */
    private fun show(content: @Composable () -> Unit) = rule.mainClock.run { autoAdvance = false }.also {
        // The clock is stopped first, so after composing nothing moves on until await or a test
        // advances mainClock.
        rule.setContent {
            val owner = object : ViewModelStoreOwner {
                // A fresh store for each show, so view models never outlive one composed screen.
                override val viewModelStore = ViewModelStore()
            }
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { AppTheme(Store(), content) }
        }
    }

    /** Waits for a condition while the screen's clock moves on; the deadline is kept here, as waitUntil's own never fires. */
    private fun await(condition: () -> Boolean) = System.currentTimeMillis().let { start ->
        rule.waitUntil {
            // The check sits inside the condition, so the exception ends the wait with "timed out"
            // after 20 seconds of wall time.
            check(System.currentTimeMillis() - start < 20_000) { "timed out" }
            // Each poll moves the frozen clock on by 100 ms, letting delays and animations in the
            // screen progress.
            rule.mainClock.advanceTimeBy(100)
            condition()
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun playing(guid: String) {
        // PlayerHost needs a FrameWindowScope; any read of its window fails the test with "no
        // window in tests".
        val frame = object : FrameWindowScope {
            override val window get() = error("no window in tests")
        }
        show { PlayerHost(guid, WindowState(), {}, frame, player) { it() } }
        // Returns only once playback has started, so callers can seek or open menus right away.
        await { player.playbackState.value == PlaybackState.PLAYING }
    }

    /** A pointer move over the video shows the bars again; a menu opens within a few frames. */
    private fun click(matcher: SemanticsMatcher) {
        rule.onAllNodes(isRoot())[0].performMouseInput { moveTo(center) }
        rule.mainClock.advanceTimeBy(300)
        // hasClickAction narrows the match to the clickable node among those with the same text,
        // and the click goes through the semantics action rather than through pointer input.
        rule.onNode(matcher and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun gridShowsItemsAndTogglesFavouriteOnlyWhenTheServerTakesIt() {
        show { MediaDbScreen(ComponentNavigator()) }
        await { shown("夏日长街") }
        rule.onAllNodesWithContentDescription("收藏")[0].performClick()
        await { rule.onAllNodesWithContentDescription("已收藏").fetchSemanticsNodes().size == 1 }
        // Reads the item back from the server, so the mark is known to have been stored and not
        // just drawn.
        assertTrue(FnApi.get<ItemResponse>("/item/m1").isFavourite)
        // An unknown token makes the server refuse the next toggle with 401, so the screen must
        // show 操作失败 and still show exactly one marked item.
        AccountDataCache.token = "expired"
        rule.onAllNodesWithContentDescription("收藏")[0].performClick()
        await { shown("操作失败") }
        rule.onAllNodesWithContentDescription("已收藏").assertCountEquals(1)
        // Restored so that later tests, which share AccountDataCache, stay signed in.
        AccountDataCache.token = TestServer.token
    }

    @Test
    fun detailMenuManagesVersionsFromItsOwnItemOnly() {
        var managed = 0
        show { MediaMoreFlyout({ managed++ }) { onClick -> TextButton(onClick) { Text("⋯") } } }
        val seen = listOf("编辑标题", "管理多版本").map {
            rule.onNodeWithText("⋯").performClick()
            await { shown(it) }
            rule.onNodeWithText(it).performClick()
            managed
        }
        // Only the second entry calls the callback: managed is still 0 after the first click and 1
        // after the second.
        assertEquals(listOf(0, 1), seen)
    }

    @Test
    fun detailShowsTheTitleWhereThereIsNoLogo() {
        // Effects resume off the test scene's UI thread, so the page may be measured before the item
        // comes; a width that changes each step has it read the item again, as a window resize does.
        var width by mutableStateOf(1000)
        show { Box(Modifier.width(width.dp)) { MovieDetailScreen("m2", ComponentNavigator()) } }
        // Each check flips the width between 1000 and 999, since 1999 − 1000 = 999 and 1999 − 999
        // = 1000.
        await { width = 1999 - width; shown("山间小屋") }
    }

    @Test
    fun playerSeeksRecordsAndChangesQualityAndAudio() {
        playing("m1")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The server keeps the record in seconds: 2700 there matches a player position of at least
        // 2,700,000 ms after the seek to half.
        await { server.records["m1"] == 2700 }
        assertTrue(player.currentPositionMillis >= 2_700_000)
        // Opens the quality menu from its current 2160p label and picks 720p; the new play link
        // carries the resolution in its path, and the position must survive the switch.
        click(hasText("2160p"))
        click(hasText("720p"))
        await { player.mediaUrl!!.contains("/720p/") }
        assertTrue(player.currentPositionMillis >= 2_700_000)
        click(hasText("音轨"))
        click(hasText("英语"))
        // The audio choice must reach the server as audioIndex 2, the index it gives 英语, on the
        // session of the current link.
        await { server.sessions[player.mediaUrl]?.get("audioIndex")?.asInt() == 2 }
    }

    @Test
    fun nextEpisodePlaysAtTheEndOnlyWithAutoPlay() {
        AppSettingsStore.setAutoPlay(true)
        playing("s1")
        // Seeking to 19,800 ms lets the first episode reach its end, so with auto play on the link
        // must move to s1e2.
        player.seekTo(19_800)
        await { player.mediaUrl!!.contains("/s1e2/") }
        // onNode needs exactly one match, so this toggles the single toggleable control; after
        // that, reaching the end of s1e2 must stop at FINISHED without moving on.
        click(isToggleable())
        player.seekTo(19_800)
        await { player.playbackState.value == PlaybackState.FINISHED }
        // waitForIdle lets pending recomposition run, so a late switch to another episode would
        // show up in the assert.
        rule.waitForIdle()
        assertTrue(player.mediaUrl!!.contains("/s1e2/"))
    }

    @Test
    fun subtitleChosenShowsItsCueAfterASeek() {
        playing("m1")
        click(hasText("字幕"))
        click(hasText("中文（内嵌）"))
        // Paused so the position stays at 8,000 ms, where the cue 第二句台词 is shown; the choice of
        // the embedded track must also reach the server as subtitleIndex 0.
        player.pause()
        player.seekTo(8_000)
        await { shown("第二句台词") }
        await { server.sessions[player.mediaUrl]?.get("subtitleIndex")?.asInt() == 0 }
    }

    @Test
    fun settingsScreenShowsItsCards() {
        show { SettingsScreen(ComponentNavigator()) }
        // The clock runs on its own again here, since the assertions below do not wait through
        // await.
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("设置").assertExists()
        rule.onNodeWithText("跟随系统深色").assertExists()
        rule.onNodeWithText("家庭影院").performScrollTo().assertExists()
    }
}
