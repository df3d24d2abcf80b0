/*
 * Opens the player window and runs playback for one item. PlayerWindow makes an undecorated window
 * and hands it to PlayerHost. PlayerHost loads the item and its episodes, starts the MediampPlayer
 * and keeps the states it passes to PlayerOverlayBoxContent. A polling loop copies the position
 * into state, hides the bars and cursor after idle time, and sends play records; quality switches
 * and disposal each send one as well. playEpisode loads an item into the player and is used for
 * the first item, for auto-play and by the overlay.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import co.touchlab.kermit.Logger
import com.minono.fntv.client.AppTheme
import com.minono.fntv.client.data.model.PlayingInfoCache
import com.minono.fntv.client.data.model.SubtitleSettings
import com.minono.fntv.client.data.model.response.EpisodeListResponse
import com.minono.fntv.client.data.model.response.ItemResponse
import com.minono.fntv.client.data.model.response.QualityResponse
import com.minono.fntv.client.data.model.response.SubtitleStream
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.data.store.AppSettingsStore
import com.minono.fntv.client.data.store.Store
import com.minono.fntv.client.ui.component.common.ToastManager
import com.minono.fntv.client.ui.providable.IsoTagData
import com.minono.fntv.client.utils.HlsSubtitleUtil
import com.minono.fntv.client.utils.SubtitleCue
import com.minono.fntv.client.viewmodel.MediaPViewModel
import com.minono.fntv.client.viewmodel.PlayPlayViewModel
import com.minono.fntv.client.viewmodel.PlayRecordViewModel
import com.minono.fntv.client.viewmodel.PlayerViewModel
import com.minono.fntv.client.viewmodel.SubtitleDeleteViewModel
import com.minono.fntv.client.viewmodel.SubtitleUploadViewModel
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

/**
 * Shared within the module; quality switch failures are logged through it.
 */
internal val logger = Logger.withTag("Player")

/** The item that the player window plays; null while it is closed. */
val playerItemGuid = mutableStateOf<String?>(null)

/**
 * Holds only a loading flag; the bottom bar disables play and pause while it is true.
 */
data class PlayerState(val isLoading: Boolean = false)

/**
 * Kept in snapshot state, so composables that read playerState recompose when playEpisode replaces
 * it.
 */
class PlayerManager {
    var playerState by mutableStateOf(PlayerState())
}

// A blank cursor; a display without custom cursors keeps the default one.
private val hiddenCursor by lazy {
    // Lazy, so the cursor is built on first use rather than when the file's class loads.
    runCatching { PointerIcon(Toolkit.getDefaultToolkit().createCustomCursor(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), Point(), "hidden")) }
        .getOrDefault(PointerIcon.Default)
}

/** Sends the position in seconds as the item's play record; without a cache there is nothing to record. */
internal fun callPlayRecord(position: Int, cache: PlayingInfoCache?, viewModel: PlayRecordViewModel, onSuccess: () -> Unit, onFailure: () -> Unit) {
    // A missing cache calls onFailure at once. Otherwise onSuccess runs only when the view model
    // reports true, and onFailure is not called when it reports false.
    if (cache == null) return onFailure()
    viewModel.record(cache.itemGuid, position) { if (it) onSuccess() }
}

/** Records the position, asks the server for the play link at the chosen quality and plays on from the same position. */
internal fun handleQualitySelection(
    targetQuality: QualityResponse,
    playingInfoCache: PlayingInfoCache?,
    mediaPlayer: MediampPlayer,
    playerViewModel: PlayerViewModel,
    mediaPViewModel: MediaPViewModel,
    playPlayViewModel: PlayPlayViewModel,
    playRecordViewModel: PlayRecordViewModel,
) {
    val cache = playingInfoCache ?: return
    // Read before the switch and reused as the start point of the new link, so playback resumes
    // where it was; the value is in milliseconds.
    val position = mediaPlayer.currentPositionMillis
    // The record is sent in whole seconds, so 83,900 ms goes out as 83.
    callPlayRecord((position / 1000).toInt(), cache, playRecordViewModel, {}, {})
    // The link request runs on IO, and the player calls switch back to Main afterwards.
    CoroutineScope(Dispatchers.IO).launch {
        // On success the cache is updated first, so the menus show the new quality, and the new
        // media reuses the old duration. On failure the current stream keeps playing and the error
        // is only logged.
        runCatching { playPlayViewModel.playLink(cache.itemGuid, targetQuality.resolution) }
            .onSuccess { link ->
                playerViewModel.updatePlayingInfo(cache.copy(playLink = link, currentQuality = targetQuality))
                withContext(Dispatchers.Main) {
                    mediaPlayer.setMedia(link, mediaPlayer.durationMillis, position)
                    mediaPlayer.resume()
                }
            }
            .onFailure { logger.i("切换画质失败：${it.message}") }
    }
}

/** The player window: undecorated, since the overlay draws its own bars and drag area. */
@Composable
fun PlayerWindow(itemGuid: String, store: Store, onClose: () -> Unit) {
    // Opens at 1280×720 dp. Because the window is undecorated, the 64 dp strip at the top that the
    // overlay receives is what drags it.
    val windowState = rememberWindowState(size = DpSize(1280.dp, 720.dp))
    Window(onClose, windowState, undecorated = true, title = "播放") {
        AppTheme(store) {
            PlayerHost(itemGuid, windowState, onClose, this) { content -> WindowDraggableArea(Modifier.fillMaxWidth().height(64.dp)) { content() } }
        }
    }
}

/** Creates the player, the view models and every state of the overlay, and runs what the overlay leaves to it. */
@Composable
fun PlayerHost(
    itemGuid: String,
    windowState: WindowState,
    onBack: () -> Unit,
    frameWindowScope: FrameWindowScope,
    mediaPlayer: MediampPlayer = remember { MediampPlayer() },
    draggableArea: @Composable (@Composable () -> Unit) -> Unit,
) {
    val playerViewModel = koinViewModel<PlayerViewModel>()
    val playRecordViewModel = koinViewModel<PlayRecordViewModel>()
    val mediaPViewModel = koinViewModel<MediaPViewModel>()
    val playPlayViewModel = koinViewModel<PlayPlayViewModel>()
    val subtitleUploadViewModel = koinViewModel<SubtitleUploadViewModel>()
    val subtitleDeleteViewModel = koinViewModel<SubtitleDeleteViewModel>()
    val scope = rememberCoroutineScope()
    val playerManager = remember { PlayerManager() }
    val toastManager = remember { ToastManager() }
    val playingInfoCacheState = playerViewModel.playingInfoCache.collectAsState()
    val playStateState = mediaPlayer.playbackState.collectAsState()
    var title by remember { mutableStateOf("") }
    var subhead by remember { mutableStateOf("") }
    val episodeListState = remember { mutableStateOf(emptyList<EpisodeListResponse>()) }
    val positionState = remember { mutableLongStateOf(0L) }
    val renderTimeState = remember { mutableLongStateOf(0L) }
    val lastMouseMoveTimeState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val uiVisibleState = remember { mutableStateOf(true) }
    val isCursorVisibleState = remember { mutableStateOf(true) }
    val subtitleCuesState = remember { mutableStateOf(emptyList<SubtitleCue>()) }
    val windowAspectRatioState = remember { mutableStateOf(AppSettingsStore.playerWindowAspectRatio) }
    val isAutoPlayState = remember { mutableStateOf(AppSettingsStore.autoPlay) }
    // Eight hover flags, passed to the overlay by index; the idle loop hides nothing while any of
    // them is true. The count must stay fixed, since each flag is remembered by its call position.
    val hovered = List(8) { remember { mutableStateOf(false) } }
    val surfaceRecreateKeyState = remember { mutableIntStateOf(0) }

    // Sets the loading flag, then on IO fetches the play info, the item and, only when the info
    // has a parent, the episode list, and applies them back on the caller's thread. The flag is
    // cleared after success or failure. Times from the info are scaled by 1000 into milliseconds,
    // so a position of 83 starts at 83,000.
    val playEpisode: (String) -> kotlinx.coroutines.Job = { guid ->
        scope.launch {
            playerManager.playerState = PlayerState(isLoading = true)
            runCatching {
                withContext(Dispatchers.IO) {
                    val info = playerViewModel.load(guid)
                    val item = FnApi.get<ItemResponse>("/item/$guid")
                    val episodes = info.parentGuid?.let { FnApi.get<List<EpisodeListResponse>>("/episode/list/$it") }.orEmpty()
                    Triple(info, item, episodes)
                }
            }.onSuccess { (info, item, episodes) ->
                title = item.title
                subhead = item.subtitle ?: ""
                episodeListState.value = episodes
                // Old cues are dropped so the previous item's subtitles do not show over the new
                // one.
                subtitleCuesState.value = emptyList()
                mediaPlayer.setMedia(info.playLink, info.duration * 1000, info.position * 1000)
                mediaPlayer.resume()
            }.onFailure { toastManager.showToast("播放失败: ${it.message}", 1, 10000L) }
            playerManager.playerState = PlayerState()
        }
    }
    // Replaces only the subtitle list inside the current cache and keeps the rest; a failed
    // request or a missing cache changes nothing.
    val refreshSubtitleList: (String) -> Unit = { fileGuid ->
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { FnApi.get<List<SubtitleStream>>("/subtitle/list/$fileGuid") } }.onSuccess { list ->
                playerViewModel.playingInfoCache.value?.let { playerViewModel.updatePlayingInfo(it.copy(playInfo = it.playInfo.copy(subtitleStreams = list))) }
            }
        }
    }
    val cache = playingInfoCacheState.value
    // Finds the playing item in the episode list. nextEpisode is null when the item is absent or
    // last. With 10 episodes and the 3rd one playing, index 2 gives index 3 as the next.
    val currentEpisode = episodeListState.value.indexOfFirst { it.guid == cache?.itemGuid }
    val nextEpisode = if (currentEpisode >= 0) episodeListState.value.getOrNull(currentEpisode + 1) else null
    // Recreated only when the selected subtitle guid changes, and null when no subtitle is
    // selected; each new instance is handed the shared cue state.
    val hlsSubtitleUtil = remember(cache?.currentSubtitleStream?.guid) { cache?.currentSubtitleStream?.let { HlsSubtitleUtil(it.guid, subtitleCuesState) } }

    LaunchedEffect(itemGuid) { playEpisode(itemGuid) }
    // Reruns for each new helper. With no subtitle the cues are cleared; otherwise they load on
    // IO, and a failure shows a toast.
    LaunchedEffect(hlsSubtitleUtil) {
        if (hlsSubtitleUtil == null) subtitleCuesState.value = emptyList()
        else runCatching { withContext(Dispatchers.IO) { hlsSubtitleUtil.load() } }.onFailure { toastManager.showToast("字幕加载失败", 1, 3000L) }
    }
    // Each upload or delete emits a file guid, which refreshes that file's subtitle list.
    LaunchedEffect(Unit) { merge(subtitleUploadViewModel.changed, subtitleDeleteViewModel.changed).collect(refreshSubtitleList) }
    // A new window mode (fullscreen or not) gets a new surface.
    LaunchedEffect(windowState.placement) { surfaceRecreateKeyState.intValue++ }
    LaunchedEffect(windowAspectRatioState.value, windowState.placement) {
        // The ratio text is split into width and height, and only a floating window is resized,
        // keeping its width. With 16:9, a width of 1280 dp gives a height of 720 dp.
        val (w, h) = windowAspectRatioState.value.split(":").map { it.toFloat() }
        if (windowState.placement == WindowPlacement.Floating) windowState.size = DpSize(windowState.size.width, windowState.size.width * h / w)
    }
    // At the end of an episode the next one plays when auto-play is on.
    LaunchedEffect(playStateState.value) {
        // Checked on each change of playback state, using the nextEpisode from the latest
        // composition.
        if (playStateState.value == PlaybackState.FINISHED && isAutoPlayState.value && nextEpisode != null) playEpisode(nextEpisode.guid)
    }
    // Ticks every 100 ms for as long as the host stays composed.
    LaunchedEffect(Unit) {
        var lastRecord = System.currentTimeMillis()
        while (true) {
            positionState.longValue = mediaPlayer.currentPositionMillis
            // Render time is set equal to the position, so the subtitle overlay follows the
            // player's position.
            renderTimeState.longValue = positionState.longValue
            val now = System.currentTimeMillis()
            // Bars and cursor hide after idle time, unless a control is hovered.
            if (now - lastMouseMoveTimeState.longValue > 3000 && hovered.none { it.value }) {
                uiVisibleState.value = false
                isCursorVisibleState.value = false
            }
            // Sends a record at most once every 5 seconds and only while playing, so a paused
            // player sends none.
            if (now - lastRecord > 5000 && mediaPlayer.playbackState.value == PlaybackState.PLAYING) {
                lastRecord = now
                callPlayRecord((positionState.longValue / 1000).toInt(), playerViewModel.playingInfoCache.value, playRecordViewModel, {}, {})
            }
            delay(100)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // The final position is read and recorded before stop is called.
            callPlayRecord((mediaPlayer.currentPositionMillis / 1000).toInt(), playerViewModel.playingInfoCache.value, playRecordViewModel, {}, {})
            mediaPlayer.stop()
        }
    }

    // Read from the player at each composition. Until it is above 0 the progress stays 0, which
    // avoids dividing by zero.
    val duration = mediaPlayer.durationMillis
    // The blank cursor is shown whenever the idle loop has cleared cursor visibility.
    BoxWithConstraints(Modifier.fillMaxSize().pointerHoverIcon(if (isCursorVisibleState.value) PointerIcon.Default else hiddenCursor)) {
        // The arguments are positional, so their order must match the overlay's parameter list
        // exactly, since several neighbours share a type. The tag list is rebuilt when the quality
        // changes and holds its resolution, or nothing.
        PlayerOverlayBoxContent(
            mediaPlayer, remember { MutableInteractionSource() }, windowState,
            draggableArea,
            playerManager, title, subhead, cache?.playInfo?.parentGuid != null, onBack,
            if (duration > 0) positionState.longValue.toFloat() / duration else 0f, duration,
            hlsSubtitleUtil, playingInfoCacheState, playRecordViewModel, playerViewModel, mediaPViewModel, playPlayViewModel,
            frameWindowScope, subtitleUploadViewModel, playEpisode, nextEpisode, subtitleDeleteViewModel, refreshSubtitleList,
            toastManager, surfaceRecreateKeyState, lastMouseMoveTimeState, uiVisibleState, isCursorVisibleState,
            subtitleCuesState, renderTimeState, remember { mutableStateOf(SubtitleSettings()) }, positionState, playStateState,
            remember(cache?.currentQuality) { mutableStateOf(IsoTagData(listOfNotNull(cache?.currentQuality?.resolution))) },
            remember { mutableFloatStateOf(1f) }, hovered[0], hovered[1], hovered[2], hovered[3],
            remember { mutableStateOf(false) }, remember { mutableStateOf(false) }, hovered[4], hovered[5],
            remember { mutableStateOf<SubtitleStream?>(null) }, remember { mutableStateOf(false) },
            windowAspectRatioState, episodeListState, isAutoPlayState, hovered[6], hovered[7]
        )(this)
    }
}
