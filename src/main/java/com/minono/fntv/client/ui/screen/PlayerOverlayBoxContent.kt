/*
 * Renders the whole player overlay inside a BoxWithConstraints: video surface, subtitle layer,
 * window drag strip, loading ring, top and bottom bars, dialogs and toast host. Children are
 * emitted in that order, so each later one draws above the earlier ones. The class keeps no state
 * of its own beyond its constructor values. All mutable UI state arrives as Compose state holders
 * owned by the caller, and this code reads and writes them directly. The bottom bar's callbacks
 * turn clicks into player calls, view-model requests and play-record updates. The delete dialog's
 * lambdas hand the chosen subtitle between opening, confirming and dismissing.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.minono.fntv.client.currentPlatform
import com.minono.fntv.client.data.model.PlayingInfoCache
import com.minono.fntv.client.data.model.SubtitleSettings
import com.minono.fntv.client.data.model.request.MediaPRequest
import com.minono.fntv.client.data.model.response.AudioStream
import com.minono.fntv.client.data.model.response.EpisodeListResponse
import com.minono.fntv.client.data.model.response.QualityResponse
import com.minono.fntv.client.data.model.response.SubtitleStream
import com.minono.fntv.client.data.store.AppSettingsStore
import com.minono.fntv.client.ui.component.common.ImgLoadingProgressRing
import com.minono.fntv.client.ui.component.common.ToastHost
import com.minono.fntv.client.ui.component.common.ToastManager
import com.minono.fntv.client.ui.providable.IsoTagData
import com.minono.fntv.client.utils.HlsSubtitleUtil
import com.minono.fntv.client.utils.SubtitleCue
import com.minono.fntv.client.utils.chooseFile
import com.minono.fntv.client.viewmodel.MediaPViewModel
import com.minono.fntv.client.viewmodel.PlayPlayViewModel
import com.minono.fntv.client.viewmodel.PlayRecordViewModel
import com.minono.fntv.client.viewmodel.PlayerViewModel
import com.minono.fntv.client.viewmodel.SubtitleDeleteViewModel
import com.minono.fntv.client.viewmodel.SubtitleUploadViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState
import org.openani.mediamp.compose.MediampPlayerSurface
import org.openani.mediamp.togglePause

/**
 * PlayerOverlay 中 BoxWithConstraints 的内容：播放画面、字幕、拖拽区、加载动画、控制栏、对话框与 Toast。
 */
internal class PlayerOverlayBoxContent(
    private val mediaPlayer: MediampPlayer,
    private val interactionSource: MutableInteractionSource,
    private val windowState: WindowState,
    private val draggableArea: @Composable (@Composable () -> Unit) -> Unit,
    private val playerManager: PlayerManager,
    private val mediaTitle: String,
    private val subhead: String,
    private val isEpisode: Boolean,
    private val onBack: () -> Unit,
    private val videoProgress: Float,
    private val totalDuration: Long,
    private val hlsSubtitleUtil: HlsSubtitleUtil?,
    private val playingInfoCacheState: State<PlayingInfoCache?>,
    private val playRecordViewModel: PlayRecordViewModel,
    private val playerViewModel: PlayerViewModel,
    private val mediaPViewModel: MediaPViewModel,
    private val playPlayViewModel: PlayPlayViewModel,
    private val frameWindowScope: FrameWindowScope,
    private val subtitleUploadViewModel: SubtitleUploadViewModel,
    private val playEpisode: (String) -> Job,
    private val nextEpisode: EpisodeListResponse?,
    private val subtitleDeleteViewModel: SubtitleDeleteViewModel,
    private val refreshSubtitleList: (String) -> Unit,
    private val toastManager: ToastManager,
    private val surfaceRecreateKeyState: MutableIntState,
    private val lastMouseMoveTimeState: MutableLongState,
    private val uiVisibleState: MutableState<Boolean>,
    private val isCursorVisibleState: MutableState<Boolean>,
    private val subtitleCuesState: MutableState<List<SubtitleCue>>,
    private val currentRenderTimeState: State<Long>,
    private val subtitleSettingsState: MutableState<SubtitleSettings>,
    private val currentPositionState: State<Long>,
    private val playStateState: State<PlaybackState>,
    private val isoTagDataState: MutableState<IsoTagData>,
    private val lastVolumeState: MutableFloatState,
    private val isProgressBarHoveredState: MutableState<Boolean>,
    private val isSpeedControlHoveredState: MutableState<Boolean>,
    private val isVolumeControlHoveredState: MutableState<Boolean>,
    private val isQualityControlHoveredState: MutableState<Boolean>,
    private val showSubtitleSearchDialogState: MutableState<Boolean>,
    private val showAddNasSubtitleDialogState: MutableState<Boolean>,
    private val isSubtitleControlHoveredState: MutableState<Boolean>,
    private val isSettingsMenuHoveredState: MutableState<Boolean>,
    private val subtitleToDeleteState: MutableState<SubtitleStream?>,
    private val showDeleteSubtitleDialogState: MutableState<Boolean>,
    private val windowAspectRatioState: MutableState<String>,
    private val episodeListState: MutableState<List<EpisodeListResponse>>,
    private val isAutoPlayState: MutableState<Boolean>,
    private val isEpisodeControlHoveredState: MutableState<Boolean>,
    private val isNextEpisodeHoveredState: MutableState<Boolean>
) {
    // Draws every layer into the caller's scope, using its maxWidth and maxHeight only to size the
    // video surface. Reading a state value here subscribes this call to it, so changing any of
    // those holders recomposes the matching part of the overlay.
    @Composable
    operator fun invoke(
        boxWithConstraintsScope: BoxWithConstraintsScope
    ) {
        // Use surfaceRecreateKey to force surface recreation without affecting MediaPlayer
        key(surfaceRecreateKeyState.intValue) {
            // A click anywhere on the video toggles pause. The indication is null, so no ripple is
            // drawn. The surface is sized to the exact constraint bounds rather than to
            // fillMaxSize.
            MediampPlayerSurface(
                mediaPlayer,
                modifier = Modifier
                    .size(boxWithConstraintsScope.maxWidth, boxWithConstraintsScope.maxHeight)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = true,
                        onClick = { mediaPlayer.togglePause() },
                        onClickLabel = null,
                        role = null
                    )
                    .onPointerEvent(PointerEventType.Move) {
                        // Every pointer move stamps the current wall-clock time in milliseconds.
                        // Nothing in this method sets the two visibility flags back to false; it
                        // only forces them to true.
                        lastMouseMoveTimeState.value = System.currentTimeMillis()
                        uiVisibleState.value = true
                        isCursorVisibleState.value = true
                    }
            )
        }

        // With an empty cue list the subtitle layer is not composed at all, so no box sits over
        // the video.
        if (subtitleCuesState.value.isNotEmpty()) {
            // 根据当前渲染时间找到要显示的字幕
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The subtitle content is built with the holders rather than their values and then
                // invoked with the inner scope. It follows the same construct-then-invoke pattern
                // as this class.
                PlayerOverlaySubtitleContent(
                    subtitleCuesState,
                    currentRenderTimeState,
                    subtitleSettingsState,
                    currentPositionState
                )(this)
            }
        }

        // 在全屏时不显示顶部拖拽区
        if (windowState.placement != WindowPlacement.Fullscreen) {
            // The caller's wrapper gets an empty full-size Box as content. Because it comes after
            // the subtitle layer, it sits above the video and subtitles while not in fullscreen.
            draggableArea {
                Box(modifier = Modifier.fillMaxSize())
            }
        }
        
        // 加载动画
        // Any one of the three conditions shows the ring: READY, PAUSED_BUFFERING, or the
        // manager's loading flag.
        if (playStateState.value == PlaybackState.READY || playStateState.value == PlaybackState.PAUSED_BUFFERING || playerManager.playerState.isLoading) {
            // Centres a 32 dp ring over the whole area. It is drawn above the video but below the
            // bars, so the controls stay on top while loading.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                ImgLoadingProgressRing(
                    modifier = Modifier.size(32.dp)
                )
            }
        }

        // Called on every composition, whether or not the bars are shown. The result is passed
        // only to the top bar.
        val platform = currentPlatform()
        // When this turns false, both bars leave the composition. Their remembered callbacks below
        // are forgotten and rebuilt the next time the bars appear.
        if (uiVisibleState.value) {
            // 顶部标题栏
            PlayerTopBar(
                mediaTitle = mediaTitle,
                subhead = subhead,
                isEpisode = isEpisode,
                onBack = onBack,
                mediaPlayer = mediaPlayer,
                windowState = windowState,
                platform = platform
            )

            // 底部控制栏
            // Reading the state values below subscribes this scope, so the bottom bar recomposes
            // when they change. When there is no cache, the item guid becomes an empty string.
            // Callbacks are wrapped in remember so the bar sees stable lambdas. Keyless ones keep
            // their first instance and only write to state holders, so those holders must stay the
            // same objects between compositions. Keyed ones, such as onSeek and onNextEpisode, are
            // rebuilt when a captured value changes; onNextEpisode does nothing when nextEpisode
            // is null.
            PlayerBottomBar(
                mediaPlayer = mediaPlayer,
                playerManager = playerManager,
                currentPlayState = playStateState.value,
                videoProgress = videoProgress,
                totalDuration = totalDuration,
                playingInfoCache = playingInfoCacheState.value,
                isoTagData = isoTagDataState.value,
                lastVolume = lastVolumeState.value,
                onProgressBarHoverChange = remember { { isHovered: Boolean -> isProgressBarHoveredState.value = isHovered } },
                onPlayerMouseMove = remember { { lastMouseMoveTimeState.value = System.currentTimeMillis() } },
                onSeek = remember(totalDuration, mediaPlayer, hlsSubtitleUtil, playingInfoCacheState, playRecordViewModel) {
                    { progress: Float ->
                        val seekPosition = (progress * totalDuration).toLong()
                        // The seek target comes from the bar's fraction times the total duration
                        // in milliseconds. For example, progress 0.25 with totalDuration 3_600_000
                        // gives seekPosition 900_000.
                        mediaPlayer.seekTo(seekPosition)
                        // Logs the fraction as a percentage; 0.25 is logged as 25.0%.
                        logger.i("Seek to: ${progress * 100}%")
                        // Without an HLS subtitle helper, seeking skips the cue reset and goes
                        // straight to the play record.
                        if (hlsSubtitleUtil != null) {
                            // The reset runs on the IO dispatcher in a fresh scope that is not
                            // tied to this composition. Leaving the overlay does not cancel it,
                            // and the seek handler does not wait for it.
                            CoroutineScope(Dispatchers.IO).launch {
                                // Passes the same millisecond target that went to seekTo, as a
                                // Double.
                                hlsSubtitleUtil.resetCue("seeked", seekPosition.toDouble())
                            }
                        }
                        // Integer division drops partial seconds, so 900_000 becomes 900 and 1_999
                        // becomes 1.
                        val position = (seekPosition / 1000).toInt()
                        // The cache is read from the holder at seek time, so the record uses the
                        // current cache even though the lambda is keyed on the holder object. The
                        // two lambdas only log success or an empty cache.
                        callPlayRecord(
                            position,
                            playingInfoCacheState.value,
                            playRecordViewModel,
                            { logger.i("Seek时调用playRecord成功") },
                            { logger.i("Seek时调用playRecord失败：缓存为空") }
                        )
                    }
                },
                onSpeedControlHoverChange = remember { { isHovered: Boolean -> isSpeedControlHoveredState.value = isHovered } },
                onVolumeControlHoverChange = remember { { isHovered: Boolean -> isVolumeControlHoveredState.value = isHovered } },
                onQualityControlHoverChange = remember { { isHovered: Boolean -> isQualityControlHoveredState.value = isHovered } },
                onQualitySelect = remember(playingInfoCacheState, mediaPlayer, playerViewModel, mediaPViewModel, playPlayViewModel, playRecordViewModel) {
                    { targetQuality: QualityResponse ->
                        handleQualitySelection(
                            targetQuality = targetQuality,
                            playingInfoCache = playingInfoCacheState.value,
                            mediaPlayer = mediaPlayer,
                            playerViewModel = playerViewModel,
                            mediaPViewModel = mediaPViewModel,
                            playPlayViewModel = playPlayViewModel,
                            playRecordViewModel = playRecordViewModel
                        )
                    }
                },
                onAudioSelect = remember(playingInfoCacheState, mediaPlayer, mediaPViewModel) {
                    { selectedAudio: AudioStream ->
                        val cache = playingInfoCacheState.value
                        // With no cache, choosing an audio track does nothing: no request is sent
                        // and the player is left alone.
                        if (cache != null) {
                            // The request is built positionally. A null play link becomes an empty
                            // string, the position is the player's current time in whole seconds,
                            // and the selected stream's index is passed last.
                            val request = MediaPRequest(
                                "media.resetAudio",
                                "1234567890ABCDEF2s",
                                cache.playLink ?: "",
                                null,
                                (mediaPlayer.currentPositionMillis / 1000).toInt(),
                                true,
                                "aac",
                                2,
                                selectedAudio.index
                            )
                            // The audio switch is left entirely to the view model. This lambda
                            // neither seeks nor touches the player after sending it.
                            mediaPViewModel.resetAudio(request)
                        }
                    }
                },
                subtitleSettings = subtitleSettingsState.value,
                onSubtitleSettingsChange = remember { { newSettings: SubtitleSettings ->
                    subtitleSettingsState.value = newSettings
                } },
                onSubtitleSelect = remember(playerViewModel, mediaPlayer, playingInfoCacheState, playRecordViewModel, mediaPViewModel) {
                    { stream: SubtitleStream? ->
                        val currentCache = playerViewModel.playingInfoCache.value
                        // This handler reads the cache from playerViewModel, not from
                        // playingInfoCacheState. When that cache is null, nothing happens: no
                        // update, no play record and no reset request.
                        if (currentCache != null) {
                            // 更新 playingInfoCache 中的当前字幕，并记下切换前的字幕
                            playerViewModel.updatePlayingInfo(
                                currentCache.copy(
                                    currentSubtitleStream = stream,
                                    previousSubtitle = currentCache.currentSubtitleStream
                                )
                            )

                            // Whole seconds of the player's current position, e.g. 125_900 ms
                            // becomes 125.
                            val position = (mediaPlayer.currentPositionMillis / 1000).toInt()
                            // The play record is sent before the subtitle reset request below, and
                            // it reads the cache through the state holder.
                            callPlayRecord(
                                position,
                                playingInfoCacheState.value,
                                playRecordViewModel,
                                { logger.i("切换字幕时调用playRecord成功") },
                                { logger.i("切换字幕时调用playRecord失败：缓存为空") }
                            )

                            // 外挂字幕的索引传 -1
                            val subtitleIndex = stream?.let { if (it.isExternal == 1) -1 else it.index }
                            // subtitleIndex is null when the stream is null, which is the case of
                            // turning subtitles off. The position is read from the player again,
                            // so it can differ slightly from the one just recorded.
                            val request = MediaPRequest(
                                api = "media.resetSubtitle",
                                session = "1234567890ABCDEF",
                                playLink = currentCache.playLink ?: "",
                                position = (mediaPlayer.currentPositionMillis / 1000).toInt(),
                                subtitleIndex = subtitleIndex
                            )
                            // The reset is handed to the view model, with no further action here.
                            mediaPViewModel.resetSubtitle(request)
                        }
                    }
                },
                onOpenSubtitleSearchDialog = remember { { showSubtitleSearchDialogState.value = true } },
                onOpenAddNasSubtitleDialog = remember { { showAddNasSubtitleDialogState.value = true } },
                onUploadSubtitle = remember(playingInfoCacheState, frameWindowScope, subtitleUploadViewModel) {
                    {
                        // The cache is read when the upload button is clicked. A missing cache or
                        // file stream guid makes the click do nothing.
                        val cache = playingInfoCacheState.value
                        val mediaGuid = cache?.currentFileStream?.guid
                        if (mediaGuid != null) {
                            // The extensions are given without dots, and only these five are
                            // offered in the chooser.
                            val allowedExtensions = arrayOf("ass", "srt", "vtt", "sub", "ssa")
                            // A null result, such as a cancelled chooser, skips the upload.
                            val file = chooseFile(frameWindowScope, allowedExtensions, "选择字幕文件")
                            if (file != null) {
                                // The file's bytes are read here in the click handler, before they
                                // reach the view model.
                                val fileBytes = file.readBytes()
                                val fileName = file.name
                                // The upload is tied to the current file stream's guid, not to the
                                // item guid.
                                subtitleUploadViewModel.uploadSubtitle(mediaGuid, fileBytes, fileName)
                            }
                        }
                    }
                },
                onSubtitleControlHoverChange = remember { { isHovered: Boolean -> isSubtitleControlHoveredState.value = isHovered } },
                onSettingsMenuHoverChange = remember { { isHovered: Boolean -> isSettingsMenuHoveredState.value = isHovered } },
                onDeleteSubtitle = remember { { subtitle: SubtitleStream ->
                    subtitleToDeleteState.value = subtitle
                    // The target is stored before the flag is raised. The confirm lambda later
                    // reads this same holder, not the value given to the dialog.
                    showDeleteSubtitleDialogState.value = true
                } },
                onLastVolumeChange = remember { { newVolume: Float -> lastVolumeState.value = newVolume } },
                onAspectRatioChange = remember { { ratio: String ->
                    windowAspectRatioState.value = ratio
                    // Besides updating the state, the ratio string is handed to AppSettingsStore,
                    // so it is not kept only in this overlay.
                    AppSettingsStore.setPlayerWindowAspectRatio(ratio)
                } },
                episodeList = episodeListState.value,
                currentItemGuid = playingInfoCacheState.value?.itemGuid ?: "",
                onPlayEpisode = remember(playEpisode) { { episode: EpisodeListResponse ->
                    playEpisode(episode.guid)
                } },
                isAutoPlay = isAutoPlayState.value,
                onAutoPlayChange = remember { { isAuto: Boolean ->
                    isAutoPlayState.value = isAuto
                    // The auto-play choice is also written to AppSettingsStore alongside the
                    // state.
                    AppSettingsStore.setAutoPlay(isAuto)
                } },
                onEpisodeControlHoverChange = remember { { isHovered: Boolean -> isEpisodeControlHoveredState.value = isHovered } },
                nextEpisode = nextEpisode,
                onNextEpisode = remember(nextEpisode, playEpisode) { { if (nextEpisode != null) playEpisode(nextEpisode.guid) } },
                isNextEpisodeHovered = isNextEpisodeHoveredState.value,
                onNextEpisodeHoverChange = remember { { isHovered: Boolean -> isNextEpisodeHoveredState.value = isHovered } }
            )
        }

        // 字幕搜索对话框
        // Keyless: this only clears the flag.
        val onDismissSubtitleSearchDialog = remember { { showSubtitleSearchDialogState.value = false } }
        
        // 添加NAS字幕对话框
        // Keyless: this only clears the flag.
        val onDismissAddNasSubtitleDialog = remember { { showAddNasSubtitleDialogState.value = false } }
        
        // 删除字幕对话框
        val onDismissDeleteSubtitleDialog = remember {
            {
                // Dismissing hides the dialog and clears the target.
                showDeleteSubtitleDialogState.value = false
                // After dismissal, a stray confirm finds null and deletes nothing.
                subtitleToDeleteState.value = null
            }
        }
        // Confirming only starts the delete. This lambda neither hides the dialog nor clears the
        // target.
        val onConfirmDeleteSubtitle = remember(subtitleDeleteViewModel) {
            {
                // This reads the state at click time instead of the value handed to the dialogs
                // below. This lambda is keyed only on the view model and would otherwise keep a
                // stale value. A null subtitle does nothing.
                val subtitle = subtitleToDeleteState.value
                if (subtitle != null) {
                    // The delete uses the subtitle's guid. Refreshing the list is left to
                    // refreshSubtitleList, which is passed to the dialogs.
                    subtitleDeleteViewModel.deleteSubtitle(subtitle.guid)
                }
            }
        }
        
        // The dialogs come after the bars so they draw above them. The toast host follows last and
        // stays above everything. Reading the state values here recomposes the dialogs when they
        // change.
        PlayerDialogs(
            showSubtitleSearchDialog = showSubtitleSearchDialogState.value,
            onDismissSubtitleSearchDialog = onDismissSubtitleSearchDialog,
            showAddNasSubtitleDialog = showAddNasSubtitleDialogState.value,
            onDismissAddNasSubtitleDialog = onDismissAddNasSubtitleDialog,
            showDeleteSubtitleDialog = showDeleteSubtitleDialogState.value,
            onDismissDeleteSubtitleDialog = onDismissDeleteSubtitleDialog,
            playingInfoCache = playingInfoCacheState.value,
            subtitleToDelete = subtitleToDeleteState.value,
            onConfirmDeleteSubtitle = onConfirmDeleteSubtitle,
            refreshSubtitleList = refreshSubtitleList
        )

        // Toast 提示
        ToastHost(
            manager = toastManager,
            modifier = Modifier.fillMaxSize()
        )
    }
}
